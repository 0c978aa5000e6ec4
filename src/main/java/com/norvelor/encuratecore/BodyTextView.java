package com.norvelor.encuratecore;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView which will create itself at a certain default size if a certain attribute is set in
 * the xml file for this object. The main advantage of using a TextView class like this is since the
 * style for these items are applied during creation and are not some behavior added later, the
 * defaultFontSize attribute can be set at the style level and inherited by this class.
 */
public class BodyTextView extends AppCompatTextView {

    /**
     * Used when the XML or style sets no defaultFontSize, so every instance has a base size of at
     * least this default unless overridden.
     */
    private final int DEFAULT_TEXT_FONT_SIZE = 17;
    private int baseFontSize;

    public BodyTextView(Context context) {
        this(context, null, 0);
    }

    public BodyTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BodyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Load attributes
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.BodyTextView, 0, 0);
        try {
            baseFontSize = a.getInt(R.styleable.BodyTextView_defaultFontSize,
                    DEFAULT_TEXT_FONT_SIZE);
        } finally {
            // The TypedArray must be recycled even if reading fails, so the finally block always
            // returns it to the pool.
            a.recycle();
        }
    }

    /**
     * Returns the size read at construction; later setTextSize calls do not change it.
     */
    public int getBaseFontSize() {
        return baseFontSize;
    }

}
