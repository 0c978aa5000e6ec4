/*
 * A card view for one liked point: it inflates its layout into itself, sizes its image area from
 * the width it is given, then styles the background, loads the image and sets the title. The
 * activity calls setDimensions, init and storeValues in that order, and its click listener later
 * reads the point back through getPointOfInterest.
 */
package com.norvelor.encuratecore.likes;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.StyledImageView;
import com.norvelor.encuratecore.TitleTextView;
import com.norvelor.encuratecore.models.PointOfInterestModel;
import com.norvelor.encuratecore.models.StyleModel;

public class LikesCell extends ConstraintLayout {

    // dimensions:
    private int width;
    private int height;

    // begin data variables
    private PointOfInterestModel pointOfInterest;
    // end data variables

    public LikesCell(Context context) {

        this(context, null);
    }

    public LikesCell(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public LikesCell(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
        // The layout is inflated into this view itself, so the findViewById calls below search its
        // own children.
        LinearLayout.inflate(getContext(), R.layout.likes_cell, this);
    }

    public void setDimensions(int totalWidth) {

        // Integer division: a total of 1016 gives width 508 and height 381, a 4:3 image area; an
        // odd total drops its remainder.
        width = totalWidth / 2;
        height = width * 3 / 4;

        LinearLayout cellImgWrap = findViewById(R.id.likes_cell_img_wrap);
        cellImgWrap.setLayoutParams(new ConstraintLayout.LayoutParams(width, height));
    }

    public void init(Context context, PointOfInterestModel data, StyleModel likesItemStyle) {

        // setup view style
        Drawable likesBackgroundDr = ContextCompat.getDrawable(getContext(), R.drawable.likes_cell_rounded_rect);
        // likesItemStyle is dereferenced here without a check, so callers must pass a non-null
        // style.
        likesBackgroundDr.setColorFilter(likesItemStyle.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
        setBackground(likesBackgroundDr);

        StyledImageView likesCellImg = findViewById(R.id.likes_cell_img);
        // Without an image asset the image view keeps whatever the layout gives it.
        if (data.getImageAsset() != null) {

            AppManager.getInstance().loadAndSetImage(context, likesCellImg, data.getImageAsset(), width, height);
        }

        // setup static text fields
        TitleTextView likesCellTitleTxtView = findViewById(R.id.likes_cell_title);
        likesCellTitleTxtView.setText(data.getShortName());
    }

    /**
     * Stores the {@link PointOfInterestModel} on this {@link LikesCell} so that click listeners
     * set up by the containing Activity can read it.
     *
     * @param pointOfInterest the point of interest shown by this cell
     */
    public void storeValues(PointOfInterestModel pointOfInterest) {

        setPointOfInterest(pointOfInterest);
    }

    public void setPointOfInterest(PointOfInterestModel pointOfInterest) {

        this.pointOfInterest = pointOfInterest;
    }

    public PointOfInterestModel getPointOfInterest() {

        return pointOfInterest;
    }
}
