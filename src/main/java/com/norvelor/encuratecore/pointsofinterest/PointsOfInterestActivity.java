/*
 * Shows one location as a header cell with its points of interest listed beneath, and rebuilds
 * that whole view from the current intent whenever the screen resumes or receives a new intent.
 * Both paths call clearContent and then init, so cells never pile up. init builds the styles,
 * measures the screen width, resolves the location from LOCATION_ID and fills the header and body
 * containers. Points are sorted by active tour count, then liked state, then name, and can be
 * grouped under tour titles. Tapping any cell opens the detail screen with the sorted id list and
 * the tapped id.
 */
package com.norvelor.encuratecore.pointsofinterest;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.NorvelorMainActivity;
import com.norvelor.encuratecore.NavbarActivity;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.TitleTextView;
import com.norvelor.encuratecore.models.LocationModel;
import com.norvelor.encuratecore.models.PointOfInterestModel;
import com.norvelor.encuratecore.models.StyleModel;
import com.norvelor.encuratecore.models.TourModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PointsOfInterestActivity extends NavbarActivity {

    /**
     * Intent extra keys: LOCATION_ID must name a known location or nothing is shown,
     * POINT_OF_INTEREST_IDS is optional, and GROUP_BY_TOUR defaults to false when absent.
     */
    public static final String LOCATION_ID = "LOCATION_ID";
    public static final String POINT_OF_INTEREST_IDS = "POINT_OF_INTEREST_IDS";
    public static final String GROUP_BY_TOUR = "GROUP_BY_TOUR";

    private LinearLayout headerWrap;
    private LinearLayout bodyWrap;

    private LocationModel location;
    private int screenWidth;
    /**
     * Holds the sorted points so the click handler can pass them on in the same order; it starts
     * empty, so the handler's loop has a valid array before init runs.
     */
    private PointOfInterestModel[] pointsOfInterest = new PointOfInterestModel[]{};
    private StyleModel locationCellStyle;
    private StyleModel pointOfInterestCellStyle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When app data is not loaded, the user is sent to the main activity and the return skips
        // setting this layout.
        if (!AppManager.getInstance().appIsLoaded()) {
            Intent i = new Intent(getApplicationContext(), NorvelorMainActivity.class);
            startActivity(i);
            finish();
            return;
        }

        setContentView(R.layout.points_of_interest_act);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        AppManager.getInstance().getLogger().uxReceivedNotification("com.norvelor.encuratecore.POINTS_OF_INTEREST_NOTIFICATION");

        // Replacing the stored intent makes init read the new extras rather than the ones that
        // first started the activity.
        setIntent(intent);
        clearContent();
        init();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing first stops each resume from appending a second copy of every cell.
        clearContent();
        init();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Views, the background bitmap and all styles are released here; init recreates the styles
        // on the next resume.
        clearContent();


        ImageView bgImg = findViewById(R.id.bg_img);
        if (bgImg != null)
            bgImg.setImageBitmap(null);

        pageStyle = null;
        footerStyle = null;

        locationCellStyle = null;
        pointOfInterestCellStyle = null;

        super.onStop();
    }

    private void init() {
        // Each style is built from the app base style plus the listed layers; the location cell
        // adds a location-specific layer that point cells do not get.
        pageStyle = new StyleModel(app.getStyle(), false, new StyleModel[]{app.getListStyle(), app.getPointsOfInterestPageStyle()});
        footerStyle = new StyleModel(app.getStyle(), false, new StyleModel[]{app.getFooterStyle(), app.getPointsOfInterestFooterStyle()});

        locationCellStyle = new StyleModel(app.getStyle(), false, new StyleModel[]{app.getListItemStyle(),
                app.getPointsOfInterestItemStyle(), app.getPointsOfInterestLocationStyle()});
        pointOfInterestCellStyle = new StyleModel(app.getStyle(), false, new StyleModel[]{app.getListItemStyle(),
                app.getPointsOfInterestItemStyle()});

        headerWrap = findViewById(R.id.points_of_interest_header_wrap);
        bodyWrap = findViewById(R.id.points_of_interest_body_wrap);

        // Width in pixels; each cell sizes its image to a quarter of it.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;


        Intent intent = getIntent();

        String locationId = intent.getStringExtra(LOCATION_ID);
        String[] pointOfInterestIds = intent.getStringArrayExtra(POINT_OF_INTEREST_IDS);
        Boolean groupByTour = intent.getBooleanExtra(GROUP_BY_TOUR, false);

        // A missing or unknown id leaves both containers empty, applies no styles and keeps the
        // previous location value.
        if (locationId != null && app.getLocation(locationId) != null) {
            location = app.getLocation(locationId);
            setupLocationCell(location);
            setupPointOfInterestCells(location, pointOfInterestIds, groupByTour);

            applyStyles();
        }
    }

    private void clearContent() {
        // Looks views up by id instead of using the fields, because the fields are still null on
        // the first resume, before init assigns them.
        ViewGroup headerWrap = findViewById(R.id.points_of_interest_header_wrap);
        headerWrap.removeAllViews();

        ViewGroup bodyWrap = findViewById(R.id.points_of_interest_body_wrap);
        bodyWrap.removeAllViews();
    }

    private void setupLocationCell(LocationModel location) {
        PointsOfInterestCell cell = new PointsOfInterestCell(this);
        cell.setImageDimensions(screenWidth);
        cell.init(location, locationCellStyle);
        cell.setOnClickListener(cellClickHandler);

        headerWrap.addView(cell);
    }

    private void setupPointOfInterestCells(LocationModel location, String[] pointOfInterestIds, Boolean groupByTour) {
        ArrayList<PointOfInterestModel> pointsOfInterest = new ArrayList<>();

        // Explicit ids are resolved one by one and are not checked against the location; without
        // ids, every point whose location id matches is taken.
        if (pointOfInterestIds != null) {
            for (String pointOfInterestId : pointOfInterestIds)
                pointsOfInterest.add(app.getPointOfInterest(pointOfInterestId));
        } else {
            for (PointOfInterestModel pointOfInterest : app.getPointsOfInterest())
                if (pointOfInterest.getLocationID().equals(location.getId()))
                    pointsOfInterest.add(pointOfInterest);
        }

        // Orders by descending active tour count, then liked before not liked, then full name
        // ignoring case. Example: A on 2 tours and B on 1 gives -1, so A comes first; with equal
        // counts and only B liked, the call returns 1 and B comes first.
        Collections.sort(pointsOfInterest, new Comparator<PointOfInterestModel>() {
            @Override
            public int compare(PointOfInterestModel lhs, PointOfInterestModel rhs) {
                TourModel[] left = AppManager.getInstance().getActiveToursForPointOfInterest(lhs);
                TourModel[] right = AppManager.getInstance().getActiveToursForPointOfInterest(rhs);

                if (left.length == right.length) {
                    boolean leftLiked = AppManager.getInstance().getLikedPointsOfInterests().contains(lhs);
                    boolean rightLiked = AppManager.getInstance().getLikedPointsOfInterests().contains(rhs);
                    if (leftLiked == rightLiked) {
                        return lhs.getFullName().compareToIgnoreCase(rhs.getFullName());
                    } else {
                        if (leftLiked) {
                            return -1;
                        } else if (rightLiked) {
                            return 1;
                        }
                    }
                } else if (left.length > right.length) {
                    return -1;
                } else if (left.length < right.length) {
                    return 1;
                }

                return 0;
            }
        });

        // The sorted copy kept here feeds the click handler's id list.
        this.pointsOfInterest = new PointOfInterestModel[pointsOfInterest.size()];
        pointsOfInterest.toArray(this.pointsOfInterest);

        // Each point is added under every active tour it belongs to, so a point on two tours shows
        // twice and a point on none does not show at all. HashMap and HashSet iteration means
        // neither group order nor order within a group follows the sort.
        if (groupByTour) {
            HashMap<String, Set<PointOfInterestModel>> tourPois = new HashMap<>();
            for (PointOfInterestModel poi : this.pointsOfInterest) {
                TourModel[] tours = AppManager.getInstance().getActiveToursForPointOfInterest(poi);
                for (TourModel tour : tours) {
                    if (!tourPois.containsKey(tour.getId()))
                        tourPois.put(tour.getId(), new HashSet<PointOfInterestModel>());

                    tourPois.get(tour.getId()).add(poi);
                }
            }


            for (Map.Entry<String, Set<PointOfInterestModel>> entry : tourPois.entrySet()) {
                String tourId = entry.getKey();
                Set<PointOfInterestModel> poiSet = entry.getValue();
                TourModel tour = app.getTour(tourId);

                // If a tour id no longer resolves, its cells still appear, only without a heading.
                if (tour != null) {
                    TitleTextView tourTitle = new TitleTextView(getApplicationContext());
                    tourTitle.setText(tour.getFullName());
                    bodyWrap.addView(tourTitle);
                }

                for (PointOfInterestModel poi : poiSet) {
                    PointsOfInterestCell cell = new PointsOfInterestCell(getApplicationContext());
                    cell.setImageDimensions(screenWidth);
                    cell.init(poi, pointOfInterestCellStyle);
                    cell.setOnClickListener(cellClickHandler);

                    bodyWrap.addView(cell);
                }
            }
        } else {
            for (PointOfInterestModel poi : this.pointsOfInterest) {
                PointsOfInterestCell cell = new PointsOfInterestCell(getApplicationContext());
                cell.setImageDimensions(screenWidth);
                cell.init(poi, pointOfInterestCellStyle);
                cell.setOnClickListener(cellClickHandler);

                bodyWrap.addView(cell);
            }
        }
    }

    /**
     * Shared by the header and the point cells, so tapping the location header sends the
     * location's id as STARTING_ID. The "old" and "new" extras carry the source and target class
     * names.
     */
    View.OnClickListener cellClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //Open the Point of Interest activity
            Intent i = new Intent(getApplicationContext(), PointOfInterestActivity.class);

            i.putExtra("old", PointsOfInterestActivity.this.getClass().toString());
            i.putExtra("new", PointOfInterestActivity.class.toString());

            // Ids come from the sorted array, not the grouped display order.
            String[] ids = new String[pointsOfInterest.length];
            for (int x = 0; x < pointsOfInterest.length; x++) {
                ids[x] = pointsOfInterest[x].getId();
            }

            i.putExtra("STARTING_ID", ((PointsOfInterestCell) v).getResourceId());
            i.putExtra(LOCATION_ID, location.getId());
            i.putExtra(POINT_OF_INTEREST_IDS, ids);

            startActivity(i);
        }
    };
}
