package com.norvelor.encuratecore;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws the spanned characters in the given typeface, e.g. one icon glyph of the
 * "Font Awesome" font inside a string set in the body font.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public CustomTypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        applyTypeface(paint);
    }

    /**
     * Measuring uses the same typeface as drawing, so the line is laid out with the widths of the
     * glyphs actually drawn.
     */
    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint);
    }

    private void applyTypeface(Paint paint) {
        // A null typeface leaves the paint's own font.
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
    }
}
