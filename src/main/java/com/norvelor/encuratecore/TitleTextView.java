package com.norvelor.encuratecore;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TitleTextView extends AppCompatTextView {

    private float baseFontScale = 1.0f;
    private float baseFontSize;

    public TitleTextView(Context context) {
        this(context, null);
    }

    public TitleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.TitleTextView, 0, 0
        );

        try {
            // The base size is read as an integer attribute, default 24, and then scaled by
            // baseFontScale.
            this.baseFontSize = a.getInt(R.styleable.TitleTextView_defaultFontSize, 24);
        } finally {
            a.recycle();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The text is refitted on every measure, because the available width is only known at this
        // point, and then measured again so the height fits the fitted size.
        autoFitText();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /*
     * Start the font size at the baseFontSize times the baseFontScale,
     * then shrink it until the text fits the measured width.
     */
    public void autoFitText() {
        float currentFontSize = (baseFontSize * baseFontScale);
        /* Allow the text to shrink to 75% of its starting size. */
        float minFontSize = 0.75f * currentFontSize;

        setTextSize(currentFontSize);

        int viewWidth = getMeasuredWidth();

        CharSequence text = getText();
        // Checks whether ellipsize returned the same CharSequence instance, which it does only
        // when the text already fits. A width of 0 means the view has not been laid out yet, so no
        // shrinking is done.
        while (viewWidth != 0 && text != TextUtils.ellipsize(text, getPaint(), viewWidth, TextUtils.TruncateAt.END)) {
            currentFontSize--;
            if (currentFontSize < minFontSize) {
                break;
            }
            setTextSize(currentFontSize);
        }
    }

    public float getBaseFontSize() {
        return baseFontSize;
    }

    /**
     * The new scale takes effect only on the next call to autoFitText, for example the next time
     * the view is measured.
     */
    public void setBaseFontScale(float scale) {
        baseFontScale = scale;
    }
}
