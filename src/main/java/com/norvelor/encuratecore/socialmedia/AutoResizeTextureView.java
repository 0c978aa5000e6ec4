/*
 * A TextureView that sizes itself from the device's full display size, read once at construction
 * and stored with the longer side as height. Until setAspectRatio gets two nonzero values,
 * onMeasure reports the whole portrait screen. After that it fills the screen's width or height
 * and scales the other side by the ratio, which can exceed the screen. Each setAspectRatio call
 * requests a new layout.
 */
package com.norvelor.encuratecore.socialmedia;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.TextureView;
import android.view.WindowManager;

/**
 * Texture View that will auto resize to fit the screen, keeping the aspect ratio
 * set through {@link #setAspectRatio(int, int)}.
 */
public class AutoResizeTextureView extends TextureView {

    private int ratioWidth = 0;
    private int ratioHeight = 0;

    // Determine screen size
    private int screenWidth = 0;
    private int screenHeight = 0;

    public AutoResizeTextureView(final Context context) {
        this(context, null);
    }

    public AutoResizeTextureView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoResizeTextureView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final WindowManager windowManager =
                (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final Point point = new Point();
        display.getRealSize(point);
        // Swaps so screenHeight always holds the longer side, whatever the rotation at
        // construction.
        if (point.y > point.x) {
            screenHeight = point.y;
            screenWidth = point.x;
        } else {
            screenHeight = point.x;
            screenWidth = point.y;
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (0 == ratioWidth || 0 == ratioHeight) {
            setMeasuredDimension(screenWidth, screenHeight);
        } else {

            if (ratioWidth < ratioHeight) {
                // Portrait ratios fill the screen width, e.g. width 1080 at 3:4 gives height
                // 1080*4/3 = 1440, with integer division truncating.
                setMeasuredDimension(screenWidth, screenWidth * ratioHeight / ratioWidth);
                return;
            }
            // Square or landscape ratios fill the screen height, e.g. height 2400 at 4:3 gives
            // width 3200.
            setMeasuredDimension(screenHeight * ratioWidth / ratioHeight, screenHeight);
        }
    }

    public void setAspectRatio(final int ratioWidth, final int ratioHeight) {
        // Zero passes this check and puts onMeasure back to full-screen sizing.
        if (ratioWidth < 0 || ratioHeight < 0) {
            throw new IllegalArgumentException("Size can't be negative!");
        }
        this.ratioWidth = ratioWidth;
        this.ratioHeight = ratioHeight;
        requestLayout();
    }
}
