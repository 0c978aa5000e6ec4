package com.norvelor.encuratecore;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * For the most part behaves as a normal TextView does, but uses the "Font Awesome" font.
 * The overrideTextStyles attribute is read and exposed through overrideTextStyles().
 */
public class IconView extends AppCompatTextView {

    /**
     * Only stored and exposed; this class does not act on it itself.
     */
    private boolean overrideTextStylesFlag = false;

    public IconView(Context context) {
        this(context, null, 0);
    }

    public IconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Load attributes
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.IconView, 0, 0);
        try {
            overrideTextStylesFlag = a.getBoolean(R.styleable.IconView_overrideTextStyles, false);
        } finally {
            // Recycled in finally so the TypedArray is returned even if reading the attribute
            // throws.
            a.recycle();
        }

        // Set after super, so it replaces any typeface applied from XML or style.
        setTypeface(FontCache.getFont(context, "Font Awesome"));
    }

    public boolean overrideTextStyles() {return overrideTextStylesFlag;}
}
