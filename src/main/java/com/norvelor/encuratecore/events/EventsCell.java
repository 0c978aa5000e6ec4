/*
 * A list row inflated from the events_cell layout that shows an event's image, full name,
 * date-and-time text and HTML description. setDimensions must run before init, because init passes
 * the width and height it stores to the image loader; otherwise both are 0. The cell sets its own
 * LinearLayout parameters with vertical margins, so it is meant to be added to a LinearLayout such
 * as the events list.
 */
package com.norvelor.encuratecore.events;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.BodyTextView;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.StyledActivity;
import com.norvelor.encuratecore.StyledImageView;
import com.norvelor.encuratecore.TitleTextView;
import com.norvelor.encuratecore.models.EventModel;
import com.norvelor.encuratecore.models.StyleModel;

public class EventsCell extends ConstraintLayout {

    // width & height in pixels of the Cell's image
    private int width;
    private int height;

    public EventsCell(Context context) {
        this(context, null);
    }

    public EventsCell(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public EventsCell(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        // Inflating with this as the root attaches the layout's children to the cell, which lets
        // the findViewById calls in setDimensions and init find them.
        inflate(context, R.layout.events_cell, this);

    }

    public void setDimensions(int viewWidth) {

        // this value is to make the cell fit in nicely with the List View (as a subview)
        int newWidth = viewWidth/4;
        // Multiplies before dividing, so integer division truncates only once. For example, 1080
        // gives a width of 270 and a height of 810/4 = 202.
        int newHeight = newWidth * 3/4;

        this.width = newWidth;
        this.height = newHeight;

        // Set the image wrapper view's width and height to a 4:3 rectangle
        LinearLayout imgWrapper = findViewById(R.id.events_cell_img_wrap);
        imgWrapper.setLayoutParams(new LinearLayout.LayoutParams(newWidth, newHeight));

    }

    public void init(Context context, EventModel event, StyleModel style) {

        // The background color is set only when the style has one; otherwise the layout's own
        // background stays.
        if(style.getBackgroundColor() != null) {
            setBackgroundColor(style.getBackgroundColor());
        }

        // Apply the Style to the ImageView
        StyledImageView img = findViewById(R.id.events_cell_img);
        img.setStyle(style);

        // Load the image!
        if(event.getImageAsset() != null) {
            // Loads the image only when the event has an asset, at the size stored by
            // setDimensions.
            AppManager.getInstance().loadAndSetImage(context, img, event.getImageAsset(), width, height);
        }

        TitleTextView titleTextView = findViewById(R.id.events_cell_title);
        titleTextView.setText(event.getFullName());

        BodyTextView dateAndTimeTextView = findViewById(R.id.events_cell_date_and_time);
        dateAndTimeTextView.setText(event.getDateAndTimeText());

        BodyTextView descriptionTextView = findViewById(R.id.events_cell_description);
        // The description is parsed as HTML, and LinkMovementMethod lets taps on its links work.
        descriptionTextView.setText(StyledActivity.fromHtml(event.getDescription()));
        descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());



        // Set the Margins
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Reuses the tour selection cell's vertical margin, with equal top and bottom spacing and
        // no side margins.
        int vertMargin = (int)getResources().getDimension(R.dimen.tour_selection_cell_vert_margin);
        layoutParams.setMargins(0, vertMargin, 0, vertMargin);

        // The cell fills the list's width and wraps its content in height.
        setLayoutParams(layoutParams);

    }

}
