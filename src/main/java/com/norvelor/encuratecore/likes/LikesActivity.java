/*
 * Shows the liked points of interest as a grid of LikesCell views, or a styled placeholder message
 * when nothing is liked. onCreate checks that app data is loaded, sets the layout, builds the
 * page, footer and cell styles, and caches the two container views. Every onResume rereads the
 * liked list from AppManager and rebuilds the screen, and onStop empties the grid and the
 * background image. Tapping a cell opens PointOfInterestActivity with that point's id.
 */
package com.norvelor.encuratecore.likes;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.gridlayout.widget.GridLayout;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.BodyTextView;
import com.norvelor.encuratecore.CustomTypefaceSpan;
import com.norvelor.encuratecore.NorvelorMainActivity;
import com.norvelor.encuratecore.FontCache;
import com.norvelor.encuratecore.NavbarActivity;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.StyledButton;
import com.norvelor.encuratecore.models.PointOfInterestModel;
import com.norvelor.encuratecore.models.StyleModel;
import com.norvelor.encuratecore.pointsofinterest.PointOfInterestActivity;

/**
 * Displays a scrollable grid of the app's POIs that the user has 'liked'.
 */
public class LikesActivity extends NavbarActivity {

    // UI
    private LinearLayout likesDefaultMsgWrap;
    private GridLayout likesCellsWrap;

    // begin data variables
    private StyleModel likesItemStyle = null;
    // end data variables

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // if session data needed for this page has been flushed,
        // return to main app page
        if (!AppManager.getInstance().appIsLoaded()) {

            Intent mainActIntent = new Intent(getApplicationContext(), NorvelorMainActivity.class);
            startActivity(mainActIntent);
            finish();
            return;
        }

        setContentView(R.layout.likes_act);

        // highlight the likes button in the navbar
        {
            StyledButton likesBtn = findViewById(R.id.navbar_likes_btn);
            if (headerStyle != null && headerStyle.getHighlightColor() != null) {
                likesBtn.setTextColor(headerStyle.getHighlightColor());
            }
        }

        // pageStyle, footerStyle and headerStyle are inherited from NavbarActivity; each style
        // here is built from the app-wide style plus the listed models, and likesItemStyle is
        // shared by every cell and the placeholder.
        pageStyle = new StyleModel(app.getStyle(), false, new StyleModel[] {
                app.getLikesPageStyle() });
        footerStyle = new StyleModel(app.getStyle(), false, new StyleModel[] {
                app.getFooterStyle(),
                app.getLikesFooterStyle() });
        likesItemStyle = new StyleModel(app.getStyle(), false, new StyleModel[] {
                app.getLikesItemStyle() });

        likesDefaultMsgWrap = findViewById(R.id.likes_default_message_wrap);
        likesCellsWrap = findViewById(R.id.likes_cells_wrap);
    }

    @Override
    public void onResume() {

        super.onResume();
        // Rebuilding on every resume picks up likes added or removed while another screen was in
        // front, and refills the grid that onStop emptied.
        init();
        applyStyles();
    }

    @Override
    public void onStop() {

        // release used bitmaps
        ImageView bgImg = findViewById(R.id.bg_img);
        if (bgImg != null) {
            bgImg.setImageBitmap(null);
        }
        // Each cell carries an image set through AppManager; dropping the cells lets those be
        // freed while the activity is stopped, and onResume rebuilds them.
        likesCellsWrap.removeAllViews();
        super.onStop();
    }

    /**
     * Checks for liked {@link PointOfInterestModel}s, if there aren't any it displays a default message,
     * othwise it populates "likes cells" for each 'liked' {@link PointOfInterestModel}.
     */
    private void init() {

        if (AppManager.getInstance().getLikedPointsOfInterests().size() == 0) {

            likesDefaultMsgWrap.setVisibility(View.VISIBLE);
            setupDefaultMessage();
        } else {

            likesDefaultMsgWrap.setVisibility(GridLayout.GONE);
            setupLikesCells();
        }
    }

    /**
     * To be displayed when no {@link PointOfInterestModel}s are "liked"....
     */
    private void setupDefaultMessage() {

        Drawable likesBackgroundDr = ContextCompat.getDrawable(getApplicationContext(),
                R.drawable.likes_cell_rounded_rect);
        if (likesItemStyle != null &&
                likesItemStyle.getBackgroundColor() != null) {
            // SRC_ATOP tints only the drawable's own pixels with the item background color, so the
            // rounded outline is kept.
            likesBackgroundDr.setColorFilter(likesItemStyle.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
        }

        likesDefaultMsgWrap.setBackground(likesBackgroundDr);

        String likesDefMsgStr = getResources().getString(R.string.likes_default_txt);
        SpannableString spannableString = new SpannableString(likesDefMsgStr);
        // render the heart icon with the icon font
        Typeface iconTypeface = FontCache.getFont(getApplicationContext(), "Font Awesome");
        // The span covers the single character at index 53, so the string resource must be at
        // least 54 characters long or setSpan throws IndexOutOfBoundsException.
        spannableString.setSpan(new CustomTypefaceSpan(iconTypeface),
                53, 54, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        BodyTextView likesDefaultTxtView = likesDefaultMsgWrap.findViewById(R.id.likes_default_text);
        likesDefaultTxtView.setText(spannableString);
    }

    /**
     * Populates the {@link LikesCell view class} for each {@link PointOfInterestModel}.
     * Creates an {@link View.OnClickListener} for each {@link PointOfInterestModel} then adds it to a
     * {@link GridLayout}.
     */
    private void setupLikesCells() {

        // Clearing first keeps repeated calls from stacking duplicate cells; onStop has usually
        // emptied the grid already.
        if (likesCellsWrap.getChildCount() > 0) {

            likesCellsWrap.removeAllViews();
        }

        int size = AppManager.getInstance().getLikedPointsOfInterests().size();
        PointOfInterestModel likedPOIs[] = new PointOfInterestModel[size];
        AppManager.getInstance().getLikedPointsOfInterests().toArray(likedPOIs);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Example: a 1080 px wide screen with a 32 px margin leaves 1016 px, so each cell is 508
        // px wide, and 508 plus one 32 px side margin fills exactly 540 px, half the screen.
        int screenWidth = displayMetrics.widthPixels;
        int margin = (int) getResources().getDimension(R.dimen.vert_margin);
        screenWidth -= margin * 2;

        for (int i = 0; i < size; i++) {

            final PointOfInterestModel pointOfInterest = likedPOIs[i];

            LikesCell cell = new LikesCell(getApplicationContext());
            // each cell takes half of the available width
            cell.setDimensions(screenWidth);
            // setDimensions must run before init, since init passes the cell's width and height to
            // the image loader and both are 0 until set.
            cell.init(getApplicationContext(), pointOfInterest, likesItemStyle);
            cell.storeValues(pointOfInterest);

            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);

            // Index 3, for example, takes the else branch and gets left and top margins only, so
            // the gap between the two cells of a row is twice the margin.
            if (i == 0 || i % 2 == 0) {
                // first && even-numbered cells get right margin to create 2 columns
                lp.setMargins(0, margin, margin, 0);
            } else {
                lp.setMargins(margin, margin, 0, 0);
            }
            cell.setLayoutParams(lp);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent pointOfInterestIntent = new Intent(getApplicationContext(), PointOfInterestActivity.class);
                    pointOfInterestIntent.putExtra("old", this.getClass().toString());
                    pointOfInterestIntent.putExtra("new", PointOfInterestActivity.class.toString());
                    pointOfInterestIntent.putExtra("POINT_OF_INTEREST_IDS",
                            new String[] { ((LikesCell) view).getPointOfInterest().getId() });
                    startActivity(pointOfInterestIntent);
                }
            });

            likesCellsWrap.addView(cell);
        }
    }
}
