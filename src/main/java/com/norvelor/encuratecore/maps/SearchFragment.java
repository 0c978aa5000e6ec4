/*
 * Builds the map search screen in onCreateView and tears it down in onDestroyView. Creation
 * inflates the layout, builds the page and item styles, and sizes every grid tile to a third of
 * the screen width. It then fills each grid with SearchItemCell tiles and binds a ListView adapter
 * over all points of interest followed by all locations. Typing is debounced through a main-thread
 * Handler before the adapter is filtered with the lowercased query. Tapping a tile casts the host
 * activity to MapActivity, passes it the tile, and logs the tile's item; onDestroyView cancels
 * pending filters and detaches the text watcher.
 */
package com.norvelor.encuratecore.maps;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.IconView;
import com.norvelor.encuratecore.MapSearchItem;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.StyledActivity;
import com.norvelor.encuratecore.TitleTextView;
import com.norvelor.encuratecore.models.ActiveTours;
import com.norvelor.encuratecore.models.AllLikes;
import com.norvelor.encuratecore.models.AppModel;
import com.norvelor.encuratecore.models.LocationModel;
import com.norvelor.encuratecore.models.LocationTypeModel;
import com.norvelor.encuratecore.models.PointOfInterestModel;
import com.norvelor.encuratecore.models.StyleModel;
import com.norvelor.encuratecore.models.TourModel;

import java.util.Locale;
import java.util.Set;

/**
 * Search screen with fixed grids of highlights, social media, amenities, selected tours and liked
 * points of interest above a filterable list of every point of interest and location. Grids are
 * built in onCreateView and emptied in onDestroyView.
 */
public class SearchFragment extends Fragment {

    /**
     * Read once in the constructor; the grid setup methods take their model arrays from it.
     */
    private final AppModel app;
    private ViewGroup rootView;
    private AppCompatEditText editText;
    private ListViewAdapter listAdapter;
    /**
     * Both styles stay null until onCreateView builds them; pageStyle styles the page and query
     * text, itemStyle is given to every grid tile.
     */
    private StyleModel pageStyle;
    private StyleModel itemStyle;
    private TextWatcher searchTextWatcher;
    /**
     * Bound to the main looper, so debounced filters run on the UI thread where the list and text
     * field may be touched; onDestroyView clears it.
     */
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    /**
     * Last lowercased query handed to the adapter; clearSearch resets it to empty.
     */
    private String queryText = "";

    /**
     * A public no-argument constructor is what the framework uses to recreate a fragment, so state
     * comes from AppManager rather than constructor arguments.
     */
    public SearchFragment() {
        this.app = AppManager.getApp();
        pageStyle = null;
        itemStyle = null;
    }

    /**
     * The attached Bundle is empty; the fragment reads no arguments.
     */
    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The catch covers a null activity or a null support action bar; the screen still builds
        // without hiding it.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        rootView = (ViewGroup) inflater.inflate(R.layout.search_frag, container, false);

        // Both styles combine the app style with a screen-specific style, and they must exist
        // before the grid cells are created below, because each cell receives itemStyle.
        pageStyle = new StyleModel(app.getStyle(), false, app.getBuildingMapsStyle());
        itemStyle = new StyleModel(app.getStyle(), false, app.getListItemStyle());

        // If the metrics call fails, widthPixels stays 0, so every tile width is 0 and tiles load
        // unscaled images.
        DisplayMetrics metrics = new DisplayMetrics();
        try {
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Integer division, for example 1080 px wide gives 360 px per tile, whose image box is
        // then 270 px high.
        int itemWidth = metrics.widthPixels / 3;
        setupHighlightsCells(itemWidth);
        setupSocialMediaCells(itemWidth);
        setupAmenitiesCells(itemWidth);
        setupSelectedToursCells(itemWidth);
        setupLikedPoisCells(itemWidth);

        ListView listView = rootView.findViewById(R.id.search_results_wrap);
        // The array holds points of interest first, then locations; with 5 points and 3 locations
        // it has length 8 and the locations occupy indexes 5 to 7.
        MapSearchItem[] mapSearchItems = new MapSearchItem[AppManager.getApp().getPointsOfInterest().length + AppManager.getApp().getLocations().length];
        System.arraycopy(AppManager.getApp().getPointsOfInterest(), 0, mapSearchItems, 0, AppManager.getApp().getPointsOfInterest().length);
        System.arraycopy(AppManager.getApp().getLocations(), 0, mapSearchItems, AppManager.getApp().getPointsOfInterest().length, AppManager.getApp().getLocations().length);
        listAdapter = new ListViewAdapter(getActivity(), mapSearchItems, this);
        listView.setAdapter(listAdapter);

        editText = rootView.findViewById(R.id.search_query);
        searchTextWatcher = new TextWatcher() {
            // Holds the last posted filter so the next keystroke can cancel it before posting a
            // new one.
            Runnable textRunnable;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Debounce: only filter once typing pauses
                searchHandler.removeCallbacks(textRunnable);
                // The runnable reads the field's text when it runs, not the Editable passed in, so
                // it filters on whatever text is present once typing pauses.
                textRunnable = new Runnable() {
                    @Override
                    public void run() {
                        queryText = editText.getText().toString().toLowerCase(Locale.getDefault());
                        listAdapter.filter(queryText);
                    }
                };
                // Typing four letters within 250 ms of each other leaves only the last runnable
                // queued, so the adapter filters once, 250 ms after the final key.
                searchHandler.postDelayed(textRunnable, 250);
            }
        };
        // Kept in a field so onDestroyView can remove this exact listener.
        editText.addTextChangedListener(searchTextWatcher);

        final IconView clearButton = rootView.findViewById(R.id.search_query_clear_btn);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the text to empty also fires the watcher, so an empty-query filter is
                // queued 250 ms after the adapter's own clear.
                clearSearch();
                listAdapter.clearSearch();
                // Hide keyboard
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        // Runs after editText is assigned, since it recolours the query field.
        applyStyles();

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d("SearchFrag", "We are resuming!");
    }

    /**
     * Undoes what onCreateView built, so a stop and start without a new view keeps it. If the
     * view is recreated, the grids are filled again instead of being duplicated.
     */
    @Override
    public void onDestroyView() {
        // Empties the amenities, highlights, selected tours and liked grids filled in
        // onCreateView.
        Log.d("SearchFrag", "SearchFrag view is being destroyed!");

        // Releasing the bitmap lets the background image memory be freed with the view.
        ImageView bgImg = rootView.findViewById(R.id.bg_img);
        if (bgImg != null) {
            bgImg.setImageBitmap(null);
        }


        ((GridLayout)rootView.findViewById(R.id.amenities_wrap)).removeAllViews();
        ((GridLayout)rootView.findViewById(R.id.highlights_wrap)).removeAllViews();
        ((GridLayout)rootView.findViewById(R.id.selected_tours_wrap)).removeAllViews();
        ((GridLayout)rootView.findViewById(R.id.liked_pois_wrap)).removeAllViews();

        // Drops any pending debounced filter, so it cannot run against a destroyed view.
        searchHandler.removeCallbacksAndMessages(null);
        // Detaching the watcher stops later text changes on this field from posting new filter
        // runnables.
        editText.removeTextChangedListener(searchTextWatcher);

        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        Log.d("SearchFrag", "SearchFrag is being destroyed!");

        super.onDestroy();
    }

    /**
     * Needs onCreateView to have run, since it writes to editText; focus is dropped so the field
     * no longer holds the cursor.
     */
    public void clearSearch() {
        queryText = "";
        editText.setText("");
        editText.clearFocus();
    }

    /**
     * Each step is skipped when its view or style part is missing, so a null foreground colour
     * leaves the query text in its layout colour.
     */
    private void applyStyles() {
        View searchFragWrap = rootView.findViewById(R.id.search_frag_wrap);
        if (searchFragWrap != null && pageStyle != null) {
            StyledActivity.applyStyleToView(getContext(), searchFragWrap, pageStyle);
        }
        if (editText != null && pageStyle != null && pageStyle.getForegroundColor() != null) {
            editText.setTextColor(pageStyle.getForegroundColor());
        }
    }

    /**
     * Cells come from four sources in this order: location types, searchable locations, points of
     * interest, then tours. The title is only made visible here, never hidden, so with no
     * amenities it keeps its layout visibility.
     */
    private void setupAmenitiesCells(int itemWidth)
    {
        TitleTextView title = rootView.findViewById(R.id.search_amenities_title);
        GridLayout grid = rootView.findViewById(R.id.amenities_wrap);
        for (LocationTypeModel lTypeModel : app.getLocationTypes()) {
            if(lTypeModel.isAmenity()) {
                grid.addView(createSearchItemCell(lTypeModel, itemWidth));
            }
        }
        for (LocationModel lModel : app.getLocations()) {
            if(lModel.isAmenity() && lModel.isSearchable()) {
                grid.addView(createSearchItemCell(lModel, itemWidth));
            }
        }
        for(PointOfInterestModel poi : app.getPointsOfInterest()) {
            if(poi.isAmenity()) {
                grid.addView(createSearchItemCell(poi, itemWidth));
            }
        }
        for(TourModel tour : app.getTours()) {
            if(tour.isAmenity()) {
                grid.addView(createSearchItemCell(tour, itemWidth));
            }
        }
        if(grid.getChildCount() > 0) {
            title.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Points of interest come first, then locations; unlike the amenity and highlight grids,
     * locations here are not checked for isSearchable.
     */
    private void setupSocialMediaCells(int itemWidth)
    {
        TitleTextView title = rootView.findViewById(R.id.search_social_media_title);
        GridLayout grid = rootView.findViewById(R.id.social_media_wrap);
        for(PointOfInterestModel poi : app.getPointsOfInterest()) {
            if(poi.hasSocialMedia()) {
                grid.addView(createSearchItemCell(poi, itemWidth));
            }
        }
        for(LocationModel lModel : app.getLocations()) {
            if(lModel.hasSocialMedia()) {
                grid.addView(createSearchItemCell(lModel, itemWidth));
            }
        }
        if(grid.getChildCount() > 0) {
            title.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same order and title rule as the amenities grid, selecting highlight items instead.
     */
    private void setupHighlightsCells(int itemWidth)
    {
        TitleTextView title = rootView.findViewById(R.id.search_highlights_title);
        GridLayout grid = rootView.findViewById(R.id.highlights_wrap);
        for (LocationTypeModel lTypeModel : app.getLocationTypes()) {
            if(lTypeModel.isHighlight()) {
                grid.addView(createSearchItemCell(lTypeModel, itemWidth));
            }
        }
        for (LocationModel lModel : app.getLocations()) {
            if(lModel.isHighlight() && lModel.isSearchable()) {
                grid.addView(createSearchItemCell(lModel, itemWidth));
            }
        }
        for(PointOfInterestModel poi : app.getPointsOfInterest()) {
            if(poi.isHighlight()) {
                grid.addView(createSearchItemCell(poi, itemWidth));
            }
        }
        for(TourModel tour : app.getTours()) {
            if(tour.isHighlight()) {
                grid.addView(createSearchItemCell(tour, itemWidth));
            }
        }
        if(grid.getChildCount() > 0) {
            title.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With two or more active tours a combined ActiveTours tile leads the grid, so three active
     * tours give four tiles; a single tour gets only its own tile.
     */
    private void setupSelectedToursCells(int itemWidth)
    {
        TitleTextView title = rootView.findViewById(R.id.search_selected_tours_title);
        GridLayout grid = rootView.findViewById(R.id.selected_tours_wrap);

        Set<TourModel> selectedTours = AppManager.getInstance().getActiveTours();
        if(selectedTours.size() > 0) {
            title.setVisibility(View.VISIBLE);
        }
        if(selectedTours.size() > 1) {
            grid.addView(createSearchItemCell(ActiveTours.getInstance(), itemWidth));
        }
        for(TourModel tour : selectedTours) {
            grid.addView(createSearchItemCell(tour, itemWidth));
        }
    }

    /**
     * Mirrors the selected tours grid: two or more liked points add a leading AllLikes tile before
     * one tile per liked point.
     */
    private void setupLikedPoisCells(int itemWidth)
    {
        TitleTextView title = rootView.findViewById(R.id.search_liked_pois_title);
        GridLayout grid = rootView.findViewById(R.id.liked_pois_wrap);

        Set<PointOfInterestModel> likedPois = AppManager.getInstance().getLikedPointsOfInterests();
        if(likedPois.size() > 0) {
            title.setVisibility(View.VISIBLE);
        }
        if(likedPois.size() > 1) {
            grid.addView(createSearchItemCell(AllLikes.getInstance(), itemWidth));
        }
        for(PointOfInterestModel poi : likedPois) {
            grid.addView(createSearchItemCell(poi, itemWidth));
        }
    }

    /**
     * Dimensions are set before init, so init sees a positive width and scales asset images to the
     * tile. The instanceof chain picks the init overload that works out the tile's selected
     * locations; an item of any other type is never initialised, so its tile has no title and
     * returns a null item.
     */
    private SearchItemCell createSearchItemCell(MapSearchItem mapSearchItem, int width)
    {
        SearchItemCell searchItemCell = new SearchItemCell(getActivity().getApplicationContext());

        searchItemCell.setDimensions(width);
        if (mapSearchItem instanceof PointOfInterestModel) {
            searchItemCell.init((PointOfInterestModel) mapSearchItem, itemStyle);
        } else if (mapSearchItem instanceof LocationModel) {
            searchItemCell.init((LocationModel) mapSearchItem, itemStyle);
        } else if (mapSearchItem instanceof LocationTypeModel) {
            searchItemCell.init((LocationTypeModel) mapSearchItem, itemStyle);
        } else if (mapSearchItem instanceof TourModel) {
            searchItemCell.init((TourModel) mapSearchItem, itemStyle);
        } else if (mapSearchItem instanceof ActiveTours) {
            searchItemCell.init((ActiveTours) mapSearchItem, itemStyle);
        } else if (mapSearchItem instanceof AllLikes) {
            searchItemCell.init((AllLikes) mapSearchItem, itemStyle);
        }
        // The tile is fixed to the computed width, and its height follows its content.
        searchItemCell.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        searchItemCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ((MapActivity)getActivity()).onSelectSearchResult(v);
                AppManager.getInstance().getLogger().uxSearchSummary(((SearchItem)v).getMapSearchItem());
            }
        });
        return searchItemCell;
    }
}
