/*
 * Clips each bitmap passed to setImageBitmap into the shape named by the stored style, or a plain
 * rectangle when no style or shape is set. Circle, square and rounded square first crop the source
 * to a centered square on its shorter side. The shape is then drawn as a mask on a new bitmap, and
 * the source is composited into it, so only pixels inside the shape remain. The shape is read when
 * the image is set, so setStyle must come first. A null bitmap, or one with no config, is ignored
 * and the current image stays.
 */
package com.norvelor.encuratecore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.norvelor.encuratecore.models.StyleModel;

public class StyledImageView extends AppCompatImageView {
    protected StyleModel style;

    public StyledImageView(Context context) {
        this(context, null);
    }

    public StyledImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StyledImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /*======== Clips the bitmap to the image shape of the style ==================================*/
    @Override
    public void setImageBitmap(Bitmap originalImage)
    {
        /* Don't bother with anything else if the image is bad. */
        if (originalImage != null && originalImage.getConfig() != null) {
            Bitmap.Config originalImageConfig = originalImage.getConfig();

            StyleModel.ImageShape shape;
            if (style != null && style.getImageShape() != null) {
                shape = style.getImageShape();
            } else {
                shape = StyleModel.ImageShape.rectangle;
            }

            int srcX, srcY;
            int imageWidth, imageHeight;

            switch (shape) {
                case circle:
                case square:
                case roundedSquare:
                    /* The cases where we need to crop the image to ensure a square aspect ratio */
                    imageWidth = originalImage.getWidth();
                    imageHeight = originalImage.getHeight();
                    // For a 400x300 image, srcX = (400 - 300) / 2 = 50 and the width becomes 300.
                    // A 300x500 image gives srcY = 100 and a height of 300.
                    if (imageWidth > imageHeight) {
                        srcX = (imageWidth - imageHeight) / 2;
                        srcY = 0;
                        imageWidth = imageHeight;
                    } else {
                        srcX = 0;
                        srcY = (imageHeight - imageWidth) / 2;
                        imageHeight = imageWidth;
                    }
                    break;
                default:
                    /* The cases where we don't need to crop the image. */
                    srcX = 0;
                    srcY = 0;
                    imageWidth = originalImage.getWidth();
                    imageHeight = originalImage.getHeight();
            }

            // The output takes the crop size and the source's config.
            Bitmap output = Bitmap.createBitmap(imageWidth, imageHeight, originalImageConfig);
            Canvas canvas = new Canvas(output);
            Paint currPaint = new Paint();

            /* Prepare the paint */
            currPaint.setAntiAlias(true);

            /* The frame of the output image. */
            RectF scaledImageFrame = new RectF(0, 0, imageWidth, imageHeight);

            // These draws with the plain paint form the mask. Rectangle and square fill the whole
            // frame, so they only crop.
            switch (shape) {
                case rectangle:
                case square:
                    canvas.drawRect(scaledImageFrame, currPaint);
                    break;
                case roundedRectangle:
                case roundedSquare:
                    float cornerRadius;
                    float cornerRadiusX = output.getWidth() * 0.1f;
                    float cornerRadiusY = output.getHeight() * 0.1f;

                    // The radius is 10% of the longer side. For example, 200x100 gives 20.
                    if (cornerRadiusX > cornerRadiusY) {
                        cornerRadius = cornerRadiusX;
                    } else {
                        cornerRadius = cornerRadiusY;
                    }

                    canvas.drawRoundRect(scaledImageFrame, cornerRadius, cornerRadius, currPaint);
                    break;
                case oval:
                case circle:
                    canvas.drawOval(scaledImageFrame, currPaint);
                    break;
            }

            // SRC_IN keeps source pixels only where the mask is opaque, so everything outside the
            // shape stays transparent.
            currPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // The negative offsets move the cropped square's corner to the output's origin. For
            // example, srcX of 50 draws from x = -50.
            canvas.drawBitmap(originalImage, -srcX, -srcY, currPaint);

            super.setImageBitmap(output);
        }
    }

    public StyleModel getStyle() {
        return style;
    }

    public void setStyle(StyleModel style) {
        this.style = style;
    }
}
