package com.norvelor.encuratecore.tours;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.BodyTextView;
import com.norvelor.encuratecore.IconView;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.StyledActivity;
import com.norvelor.encuratecore.StyledImageView;
import com.norvelor.encuratecore.TitleTextView;
import com.norvelor.encuratecore.models.StyleModel;
import com.norvelor.encuratecore.models.TourModel;

/** A single tour in the list of tours. These cells are tappable and have an "on" and "off"
 * state.
 * */
public class TourSelectionCell extends ConstraintLayout {

    private StyleModel style;
    /**
     * While this is -1, init loads the image without a target width.
     */
    private int width = -1; // will be passed to image loader to scale thumbnails
    private boolean isTourSelected = false, selectionAllowed = true; // toggling is ignored when selection is not allowed
    private IconView selectedTourIcon, availableTourIcon;
    private TourModel tour;

    public TourSelectionCell(Context context) {
        this(context, null);
    }

    public TourSelectionCell (Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TourSelectionCell (Context context, AttributeSet attrs, int defaultAttrib){
        super(context, attrs, defaultAttrib);
        inflate(context, R.layout.tour_selection_cell, this);

        selectedTourIcon = findViewById(R.id.tour_selection_icon_selected);
        availableTourIcon = findViewById(R.id.tour_selection_icon_unselected);
    }

    public void setDimensions(int viewWidth){
        int cellWidth = viewWidth / 4; // a quarter of the screen width
        // Example: a 1080 px wide screen gives a 270 px cell width and a 202 px image height.
        int cellHeight = (cellWidth * 3)/ 4; // 4:3 w:h

        // setDimensions must run before init, or the image is loaded unscaled.
        this.width = cellWidth;

        LinearLayout imgWrap = findViewById(R.id.tour_selection_cell_img_wrap);
        LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(cellWidth, cellHeight);
        imgWrap.setLayoutParams(lllp);
    }

    /** Sets a tour cell to show the info of the tour associated with it. */
    public void init(Context c, TourModel t, StyleModel tcs) {

        setTour(t);
        setStyle(tcs);

        if (tcs.getBackgroundColor() != null) {
            TourSelectionCell.this.setBackgroundColor(tcs.getBackgroundColor());
        }

        /* image: the tour's image asset, scaled to the cell width if known */
        StyledImageView featuredImg = findViewById(R.id.tour_selection_cell_img);
        featuredImg.setStyle(tcs);

        // A width of zero or less means setDimensions was never called, so the loader's default
        // sizing is used.
        if (this.width > 0) {
            AppManager.getInstance().loadAndSetImage(c, featuredImg, t.getImageAsset(), this.width);
        } else {
            AppManager.getInstance().loadAndSetImage(c, featuredImg, t.getImageAsset());
        }

        /* title */
        TitleTextView titleTxt = findViewById(R.id.tour_selection_cell_title);
        titleTxt.setText(t.getFullName());

        /* description */
        BodyTextView descTxt = findViewById(R.id.tour_selection_cell_description);
        descTxt.setText(StyledActivity.fromHtml(t.getDescription()));

        // set layout for tour cell
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int margins = (int)getResources().getDimension(R.dimen.tour_selection_cell_vert_margin);
        layoutParams.setMargins(0, margins, 0, margins);
        this.setLayoutParams(layoutParams);
    }

    /**
     * Flips between selected and unselected, recolours the background and swaps the checkbox
     * icons, then returns the new state; returns false without changes when selection is disabled.
     */
    public boolean toggleSelection() {
        if (selectionAllowed) { // ignore selection if selection is disabled
            if (isTourSelected) {
                isTourSelected = false;
                if (style.getBackgroundColor() != null) {
                    this.setBackgroundColor(TourSelectionCell.this.style.getBackgroundColor());
                } else {
                    this.setBackground(null); // clear the highlight
                }
                availableTourIcon.setVisibility(View.VISIBLE); // show unselected checkbox
                selectedTourIcon.setVisibility(View.GONE); // hide selected checkbox
            } else {
                isTourSelected = true;
                if (style.getHighlightColor() != null) {
                    this.setBackgroundColor(TourSelectionCell.this.style.getHighlightColor());
                }
                availableTourIcon.setVisibility(View.GONE); // hide unselected checkbox
                selectedTourIcon.setVisibility(View.VISIBLE); // show selected checkbox
            }
            return isTourSelected;
        } else {
            return false;
        }
    }

    /**
     * Reports only the tour selection flag, which is separate from View's own selected state.
     */
    @Override
    public boolean isSelected() {
        return isTourSelected;
    }


    public void setTour(TourModel t) {
        this.tour = t;
    }

    public TourModel getTour() {
        return this.tour;
    }

    public void setStyle(StyleModel tcs) {
        this.style = tcs;
    }

}
