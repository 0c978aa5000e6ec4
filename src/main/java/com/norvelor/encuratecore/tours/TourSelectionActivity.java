package com.norvelor.encuratecore.tours;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.BodyTextView;
import com.norvelor.encuratecore.NorvelorMainActivity;
import com.norvelor.encuratecore.NavbarActivity;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.StyledActivity;
import com.norvelor.encuratecore.StyledButton;
import com.norvelor.encuratecore.maps.MapActivity;
import com.norvelor.encuratecore.models.StyleModel;
import com.norvelor.encuratecore.models.TourModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Displays all of the available tour options as a list of clickable cells with basic tour info,
 * including thumbnail, title, and description. Tours that were active when this screen opened are
 * pre-selected so the user can make changes. The selected tours are started when the user leaves
 * this screen.
 * */
public class TourSelectionActivity extends NavbarActivity {

    private LinearLayout tourSelectionDefaultMsgWrap, tourCellsWrap;
    private Set<TourModel> preselectedTours = new HashSet<>(); // tours that were active when this screen was opened
    private StyleModel tourCellsStyle = null;
    private List<TourModel> selectedTourList = new ArrayList<>();
    public static final String SELECTED_TOUR_IDS = "SELECTED_TOUR_IDS";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a loaded app there is nothing to show, so control returns to the main activity
        // and this screen finishes before any layout or style work runs.
        if (!AppManager.getInstance().appIsLoaded()) { // sanity check
            Intent mainActivityIntent = new Intent(getApplicationContext(), NorvelorMainActivity.class);
            startActivity(mainActivityIntent);
            finish();
            return;
        }

        // set appropriate style for containers in this layout
        setContentView(R.layout.tour_selection_act);
        // Later styles in the array take precedence over earlier ones, so page-specific styling is
        // applied on top of the general list style.
        pageStyle = new StyleModel(app.getStyle(), false, new StyleModel[] { app.getListStyle(), app.getTourSelectionPageStyle() });
        footerStyle = new StyleModel(app.getStyle(), false, new StyleModel[] { app.getFooterStyle(), app.getTourSelectionFooterStyle() });
        tourCellsStyle = new StyleModel(app.getStyle(), false, new StyleModel[] { app.getListItemStyle(), app.getTourSelectionItemStyle() });

        // change icon in bottom navbar to highlight this section
        StyledButton navbarTourBtn = findViewById(R.id.navbar_tours_btn);
        if (headerStyle.getHighlightColor() != null) {
            navbarTourBtn.setTextColor(headerStyle.getHighlightColor());
        }

        // layout
        tourSelectionDefaultMsgWrap = findViewById(R.id.tour_selection_default_msg_wrap);
        tourCellsWrap = findViewById(R.id.tour_selection_cells_wrap);
    }

    @Override
    public void onResume() {
        super.onResume();

        // check if there is an already selected subset of tours
        if (AppManager.getInstance().hasActiveTours()) {
            // Pausing active tours yields the set that was running on entry; onPause compares the
            // final selection against it to choose between resume, start and stop logging.
            preselectedTours = AppManager.getInstance().pauseActiveTours(); // will hold on to tours to compare to new set
            // A fresh list is built so that toggling cells never changes the preselected set used
            // for that comparison.
            selectedTourList = new ArrayList<>();
            selectedTourList.addAll(preselectedTours);
        } else {
            preselectedTours = new HashSet<>(); // none were active on this entry
        }

        // style and fill in the default message
        setupDefaultMessage();

        // dynamically add tours to the listLayout
        setupTourCells();

        // label tells the user if they have tours selected or not
        updateSelectedToursLabel();

        // Styles must be applied after the tour cells are created, otherwise the new cells would
        // miss them.
        applyStyles(); // re-apply after dynamically creating views
        StyledActivity.applyStyleToView(getApplicationContext(), tourCellsWrap, tourCellsStyle);

        // the ready button is only enabled when tours are selected
        updateReadyButton();
    }

    @Override
    public void onPause() {

        // log analytics about the tours (resumed, started, or stopped)
        for (TourModel tour : selectedTourList) {
            if (preselectedTours.contains(tour)) {
                AppManager.getInstance().getLogger().appResumeTour(tour);
            } else {
                AppManager.getInstance().getLogger().appStartTour(tour);
                AppManager.getInstance().setTourStartedAt(tour);
            }
        }
        // A preselected tour missing from the final selection was stopped, and its duration runs
        // from its recorded start time to now.
        for (TourModel tour : preselectedTours) {
            if (!selectedTourList.contains(tour)) {
                Date end = new Date();
                // getTourStartedAt is dereferenced directly, so every preselected tour needs a
                // recorded start time.
                long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(end.getTime() - AppManager.getInstance().getTourStartedAt(tour).getTime());
                AppManager.getInstance().getLogger().appStopTour(tour, totalSeconds); // including total duration
            }
        }

        // launch the selected tours
        AppManager.getInstance().startTours(selectedTourList);

        super.onPause();
    }

    @Override
    public void onStop() {
        // remove resources from screen to prevent memory leak
        ImageView tileImg = findViewById(R.id.bg_img);
        if (tileImg != null) {
            tileImg.setImageBitmap(null);
        }
        // Cells are cleared here because onResume rebuilds them; without this, each return to the
        // screen would add duplicate cells.
        tourCellsWrap.removeAllViews();
        super.onStop();
    }


    @Override
    protected void decorateMapIntent(Intent mapIntent) {
        mapIntent.putExtra("SEARCH_ITEM", "SEARCH_ITEM_ACTIVE_TOURS");
    }

    private void setupDefaultMessage(){
        Drawable mBack = ContextCompat.getDrawable(getApplicationContext(), R.drawable.likes_cell_rounded_rect);
        if (tourCellsStyle.getBackgroundColor() != null) {
            mBack.setColorFilter(tourCellsStyle.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
        }
        tourSelectionDefaultMsgWrap.setBackground(mBack);
        BodyTextView bt = tourSelectionDefaultMsgWrap.findViewById(R.id.tour_selection_default_msg);

        SpannableString ss = new SpannableString(fromHtml(getResources().getString(R.string.tour_selection_default_txt)));
        // The underline covers characters 67 to 71 of the rendered text, so this span has to be
        // updated whenever the string resource changes.
        ss.setSpan(new UnderlineSpan(), 67, 72, 0);
        bt.setText(ss);
    }

    private void setupTourCells() {
        // decide how big the cells should be, given the screen real estate
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int viewWidth = displayMetrics.widthPixels;
        // Arrays.sort reorders the array returned by getTours in place.
        TourModel tours[] = app.getTours();

        // sort tours alphabetically
        Arrays.sort(tours, new Comparator<TourModel>() {
            @Override
            public int compare(TourModel tourOne, TourModel tourTwo) {
                // compareTo is case-sensitive, so names with an uppercase first letter sort before
                // those with a lowercase one.
                return tourOne.getFullName().compareTo(tourTwo.getFullName());
            }
        });

        // add dynamically-sized cells to screen
        for (TourModel t : tours) {
            if (t.showOnSelectionScreen()) {
                TourSelectionCell tourCell = new TourSelectionCell(getApplicationContext());
                tourCell.setDimensions(viewWidth);
                tourCell.init(getApplicationContext(), t, tourCellsStyle);
                // Preselected cells are toggled here without going through the click listener, so
                // no duplicate entry is added to selectedTourList.
                if (selectedTourList != null && selectedTourList.size() > 0 && selectedTourList.contains(t)) {
                    tourCell.toggleSelection(); // already selected
                }
                tourCell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TourSelectionCell clickedCell = (TourSelectionCell)view;
                        clickedCell.toggleSelection();
                        // The cell state decides whether to add or remove, which keeps the list
                        // and the cells in step; when selection is disabled, isSelected stays
                        // false and a remove is attempted instead.
                        if (clickedCell.isSelected()) {
                            selectedTourList.add(clickedCell.getTour());
                        } else {
                            selectedTourList.remove(clickedCell.getTour());
                        }
                        updateReadyButton();
                        updateSelectedToursLabel();
                    }
                });
                tourCellsWrap.addView(tourCell);
            }
        }
    }

    private void updateSelectedToursLabel() {
        BodyTextView tv = findViewById(R.id.tour_selection_label);
        int numSelectedTours = selectedTourList.size();

        // An empty selection gets its own string rather than the plural form for zero.
        if (numSelectedTours <= 0) {
            tv.setText(R.string.tour_selection_label_no_items);
        } else {
            tv.setText(getResources().getQuantityString(R.plurals.num_of_selected_tours, numSelectedTours, numSelectedTours));
        }
    }

    private void updateReadyButton() {
        StyledButton readyBtn = findViewById(R.id.tour_selection_ready_btn);
        // With no tours selected the button is greyed out and disabled; once enabled, the footer
        // button colour is used if one is set.
        if (selectedTourList.size() <= 0) {
            readyBtn.setTextColor(Color.GRAY);
            readyBtn.setEnabled(false);
        } else {
            readyBtn.setEnabled(true);
            if (footerStyle.getButtonTextColor() != null) {
                readyBtn.setTextColor(footerStyle.getButtonTextColor());
            }
        }
    }

    public void startToursAndNavigateToMaps(View v) {
        // redirect to the map intent
        Intent mapIntent = new Intent(getApplicationContext(), MapActivity.class);
        // The old and new class names are passed along for MapActivity to read.
        mapIntent.putExtra("old", this.getClass().toString());
        mapIntent.putExtra("new", MapActivity.class.toString());
        mapIntent.putExtra("SEARCH_ITEM", "SEARCH_ITEM_ACTIVE_TOURS"); // tells MapActivity which list it should show
        startActivity(mapIntent);
    }
}
