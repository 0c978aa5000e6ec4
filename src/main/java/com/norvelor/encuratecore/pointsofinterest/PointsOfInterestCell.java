/*
 * A vertical row, inflated from XML, that shows an image and title for either a location or a
 * point of interest and remembers that item's id for click handlers. setImageDimensions must run
 * before init, because init scales the image to the width it stores, which is otherwise zero. The
 * point-of-interest init also indents the row and fills an indicator strip: a heart if liked, a
 * camera if it has social media, and one thumbnail per active tour, boxed by that tour image's
 * shape.
 */
package com.norvelor.encuratecore.pointsofinterest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.IconView;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.StyledImageView;
import com.norvelor.encuratecore.TitleTextView;
import com.norvelor.encuratecore.models.LocationModel;
import com.norvelor.encuratecore.models.PointOfInterestModel;
import com.norvelor.encuratecore.models.StyleModel;
import com.norvelor.encuratecore.models.TourModel;

import java.io.IOException;
import java.io.InputStream;

public class PointsOfInterestCell extends LinearLayout {
    /**
     * Id of the shown location or point, set by init and read by the click handler; null before
     * init.
     */
    private String resourceId;
    /**
     * Image width in pixels stored by setImageDimensions and used to scale the image in init.
     */
    private int width;

    public PointsOfInterestCell(Context context) {
        this(context, null);
    }

    public PointsOfInterestCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PointsOfInterestCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        //Load the layout from the xml file
        inflate(context, R.layout.points_of_interest_cell, this);

        //We always want the inside to be vertical
        setOrientation(VERTICAL);

        // getDimension returns pixels as a float, and the cast truncates them; the point init
        // later overrides the left padding.
        int vertMargin = (int)getResources().getDimension(R.dimen.vert_margin);
        int horizMargin = (int)getResources().getDimension(R.dimen.horz_margin);

        setPadding(horizMargin, vertMargin, horizMargin, vertMargin);
    }

    /**
     * Example: 1080 gives a box 270 wide and 202 high, since 810 / 4 truncates.
     */
    public void setImageDimensions(int parentWidth) {
        LinearLayout imgWrap = findViewById(R.id.points_of_interest_cell_img_wrap);

        parentWidth = parentWidth / 4;
        int newHeight = parentWidth * 3 / 4; //(3/4 aspect ratio)
        width = parentWidth;

        imgWrap.setLayoutParams(new LinearLayout.LayoutParams(parentWidth, newHeight));
    }

    public void init(LocationModel location, StyleModel style) {
        setResourceId(location.getId());

        // The background is changed only when the style defines a colour, so otherwise the layout
        // default stays.
        if (style.getBackgroundColor() != null) {
            setBackgroundColor(style.getBackgroundColor());
        }

        //Set the Image
        StyledImageView img = findViewById(R.id.points_of_interest_cell_img);
        if (img != null) {
            img.setStyle(style);

            // Unlike the point variant, this sets the bitmap even when getScaledImage returns
            // null.
            img.setImageBitmap(AppManager.getInstance().getScaledImage(location.getImageAsset(), width));
        }

        //Set the Title
        TitleTextView title = findViewById(R.id.points_of_interest_cell_title);
        // Without a foreground colour the title keeps its default colour.
        if (title != null) {
            title.setText(location.getFullName());
            if (style.getForegroundColor() != null) {
                title.setTextColor(style.getForegroundColor());
            }
        }
    }

    public void init(PointOfInterestModel pointOfInterest, StyleModel style) {
        setResourceId(pointOfInterest.getId());

        if (style.getBackgroundColor() != null) {
            setBackgroundColor(style.getBackgroundColor());
        }

        //Set the Image
        StyledImageView img = findViewById(R.id.points_of_interest_cell_img);
        if (img != null) {
            img.setStyle(style);

            Bitmap b = AppManager.getInstance().getScaledImage(pointOfInterest.getImageAsset(), width);
            if (b != null) {
                img.setImageBitmap(b);
            }
        }

        //Set the Text
        TitleTextView title = findViewById(R.id.points_of_interest_cell_title);
        if (title != null) {
            title.setText(pointOfInterest.getFullName());
            if (style.getForegroundColor() != null) {
                title.setTextColor(style.getForegroundColor());
            }
        }

        //Indent the cell a bit more
        setPadding(getResources().getDimensionPixelSize(R.dimen.points_of_interest_cell_indent), getPaddingTop(), getPaddingRight(), getPaddingBottom());

        // The strip holds the indicators; maxSize is the tour thumbnail height and margin
        // surrounds each indicator.
        LinearLayout wrap = findViewById(R.id.points_of_interest_active_tours_wrap);
        int maxSize = (int) getResources().getDimension(R.dimen.points_of_interest_cell_active_tours_wrap);
        int margin = (int) getResources().getDimension(R.dimen.points_of_interest_cell_active_tours_padding);


        // The heart and camera are icon-font glyphs from string resources, tinted with the
        // foreground colour when one is set.
        if (pointOfInterest.isLiked()) {
            IconView heart = new IconView(getContext().getApplicationContext());
            heart.setTextSize(getResources().getDimension(R.dimen.points_of_interest_cell_icon_size));
            heart.setText(R.string.fa_heart);

            if (style.getForegroundColor() != null)
                heart.setTextColor(style.getForegroundColor());

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(margin, margin, margin, margin);
            heart.setLayoutParams(lp);
            wrap.addView(heart);
        }

        if (pointOfInterest.hasSocialMedia()) {
            IconView camera = new IconView(getContext().getApplicationContext());
            camera.setTextSize(getResources().getDimension(R.dimen.points_of_interest_cell_icon_size));
            camera.setText(R.string.fa_camera_retro);

            if (style.getForegroundColor() != null)
                camera.setTextColor(style.getForegroundColor());

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(margin, margin, margin, margin);
            camera.setLayoutParams(lp);
            wrap.addView(camera);
        }


        TourModel[] tours = AppManager.getInstance().getActiveToursForPointOfInterest(pointOfInterest);

        if (tours.length > 0) {
            for (TourModel tour : tours) {
                StyledImageView tour_img = new StyledImageView(getContext().getApplicationContext());

                InputStream istr = null;
                // This local width shadows the field for the rest of the loop body.
                int width = 0, height = 0;

                // Only the bounds are read, so no pixels are decoded. An outWidth of -1 means the
                // image could not be decoded and the tour is skipped, while finally still closes
                // the stream. On IOException the size stays 0x0, which falls into the 4:3 branch
                // below.
                try {
                    istr = this.getContext().getAssets().open("content/" + tour.getImageAsset().getPath());
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(istr, null, options);
                    if(options.outWidth != -1) {
                        width = options.outWidth;
                        height = options.outHeight;
                    } else {
                        // Image bounds could not be decoded, skip this tour
                        continue;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (istr != null) {
                        try {
                            istr.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }


                LayoutParams tourImageParams;
                Bitmap tourBitmap;
                // Portrait images get a square maxSize box, and square or landscape ones get a 4:3
                // box; for example, a maxSize of 60 gives 80x60.
                if (height > width) {
                    tourBitmap = AppManager.getInstance().getScaledImage(tour.getImageAsset(), maxSize);
                    tourImageParams = new LayoutParams(maxSize, maxSize);
                } else {
                    width = (maxSize * 4) / 3;
                    tourBitmap = AppManager.getInstance().getScaledImage(tour.getImageAsset(), width, maxSize);
                    tourImageParams = new LayoutParams(width, maxSize);
                }
                tour_img.setImageBitmap(tourBitmap);
                tour_img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                tour_img.setAdjustViewBounds(true);
                // The image fills its wrapper, and FIT_CENTER keeps its aspect ratio inside the
                // box.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                tour_img.setLayoutParams(lp);


                LinearLayout tour_img_wrap = new LinearLayout(getContext().getApplicationContext());
                tourImageParams.setMargins(margin, margin, margin, margin);
                tourImageParams.gravity = Gravity.CENTER;
                tour_img_wrap.setLayoutParams(tourImageParams);
                tour_img_wrap.setPadding(0, 0, 0, 0);
                tour_img_wrap.addView(tour_img);


                wrap.addView(tour_img_wrap);
            }

        }

        // These params, set last, make the row full width with its height wrapped and add vertical
        // margins, replacing any params set on the row earlier.
        int vertMargin = (int)getResources().getDimension(R.dimen.points_of_interest_cell_vert_margin);
        LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, vertMargin, 0, vertMargin);
        setLayoutParams(lp);
    }

    private void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }
}
