/*
 * A button that reads two XML attributes when built: whether it follows text styles, and a base
 * font size that defaults to 15. StyledActivity reads these while styling to choose foreground or
 * button colors and to size the text. The style field is only stored and returned here.
 */
package com.norvelor.encuratecore;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.norvelor.encuratecore.models.StyleModel;

public class StyledButton extends AppCompatButton {

    private boolean buttonUsesTextStyles = false;
    private int baseFontSize;
    private StyleModel style;

    public StyledButton(Context context) {
        this(context, null);
    }

    public StyledButton(Context context, AttributeSet attrs) {
        // Passing the button style attribute as the default keeps the theme's normal button look
        // when inflated from XML.
        this(context, attrs, R.attr.buttonStyle);
    }

    public StyledButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.StyledButton, 0, 0
        );

        try {
            this.buttonUsesTextStyles = a.getBoolean(R.styleable.StyledButton_useTextStyles, false);
            this.baseFontSize = a.getInt(R.styleable.StyledButton_defaultFontSize, 15);
        } finally {
            // Recycling in finally returns the TypedArray even if a read throws.
            a.recycle();
        }
    }

    public StyleModel getStyle() {
        return style;
    }

    public void setStyle(StyleModel style) {
        this.style = style;
    }

    public boolean getUseTextStyles() {
        return buttonUsesTextStyles;
    }

    public boolean useTextStyles() {
        return getUseTextStyles();
    }

    public int getBaseFontSize() {
        return baseFontSize;
    }
}
