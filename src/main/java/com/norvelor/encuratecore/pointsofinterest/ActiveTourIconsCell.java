package com.norvelor.encuratecore.pointsofinterest;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.BodyTextView;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.StyledImageView;
import com.norvelor.encuratecore.models.StyleModel;
import com.norvelor.encuratecore.models.TourModel;

/**
 * ActiveTourIconsCell represents an image for the currently active tour
 */
public class ActiveTourIconsCell extends LinearLayoutCompat {
    /**
     * Set by setImageDimensions and used in init to scale the tour image, so init must run after
     * construction.
     */
    private int width;

    public ActiveTourIconsCell(Context context) {
        this(context, null);
    }

    public ActiveTourIconsCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActiveTourIconsCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The layout is inflated before the lookups below, since setImageDimensions finds its wrap
        // in it.
        inflate(context, R.layout.active_tour_icons_cell, this);

        int margin = (int)getResources().getDimension(R.dimen.vert_margin);
        this.setPadding(margin, margin, margin, margin);

        setImageDimensions();
    }

    public void setImageDimensions() {
        LinearLayout wrap = findViewById(R.id.active_tours_cell_img_wrap);

        int height = (int)getResources().getDimension(R.dimen.points_of_interest_cell_active_tours_wrap);
        // Keeps a 4:3 box from the dimension resource; for a height of 90 the width is 120,
        // multiplied before dividing so integer division only truncates once.
        this.width = (height * 4/3);
        wrap.setLayoutParams(new LayoutParams(width, height));
    }

    /**
     * Does necessary View setup, like setting the icon and text
     * @param tour - The tour that active tours is displaying
     * @param style - The style used to render the cell
     */
    public void init(TourModel tour, StyleModel style) {
        //Read styles and apply them
        if (style.getBackgroundColor() != null) {
            this.setBackgroundColor(style.getBackgroundColor());
        }

        StyledImageView img = findViewById(R.id.active_tours_cell_img);
        if (img != null) {
            img.setStyle(style);
            // The image is scaled to the cell width fixed in setImageDimensions.
            img.setImageBitmap(AppManager.getInstance().getScaledImage(tour.getImageAsset(), this.width));
        }

        BodyTextView title = findViewById(R.id.active_tours_cell_title);
        // Without a foreground color the title keeps its default color.
        if (title != null) {
            title.setText(tour.getFullName());
            if (style.getForegroundColor() != null) {
                title.setTextColor(style.getForegroundColor());
            }
        }
    }
}
