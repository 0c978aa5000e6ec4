/*
 * Draws one row of the search results list and remembers which locations it selects. Each typed
 * init overload computes selectedLocations and delegates to the generic init, which clears the
 * previous icon and image, then fills the icon or image, both titles, the background and the
 * padding. Child views are looked up once in the constructor, so the same row can be initialised
 * again and again. Lists keep duplicates and stop order when gathering locations.
 */
package com.norvelor.encuratecore.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.FontCache;
import com.norvelor.encuratecore.IconView;
import com.norvelor.encuratecore.MapSearchItem;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.StyledActivity;
import com.norvelor.encuratecore.StyledImageView;
import com.norvelor.encuratecore.TitleTextView;
import com.norvelor.encuratecore.models.LocationModel;
import com.norvelor.encuratecore.models.LocationTypeModel;
import com.norvelor.encuratecore.models.PointOfInterestModel;
import com.norvelor.encuratecore.models.StyleModel;
import com.norvelor.encuratecore.models.TourModel;
import com.norvelor.encuratecore.models.TourStopModel;

import java.util.ArrayList;

public class SearchResultCell extends ConstraintLayout implements SearchItem {

    /**
     * Starts as an empty array, so callers get no null before any init.
     */
    private LocationModel[] selectedLocations = new LocationModel[0];
    private MapSearchItem mapSearchItem;
    /**
     * These four child views are found once after inflation and reused on every init.
     */
    private final StyledImageView img;
    private final IconView icon;
    private final TitleTextView mainTitle;
    private final TitleTextView locationTitle;

    public SearchResultCell(Context context) {
        this(context, null, 0);
    }

    public SearchResultCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchResultCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflating with attachToRoot true makes the layout's views children of this cell, so the
        // findViewById calls below find them.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.search_result_cell, this, true);

        img = findViewById(R.id.search_result_cell_img);
        icon = findViewById(R.id.search_result_cell_icon);
        mainTitle = findViewById(R.id.search_result_cell_title);
        locationTitle = findViewById(R.id.search_result_cell_location);
    }

    public void init(PointOfInterestModel poi, StyleModel styleModel) {

        // A null point of interest or a point without a location gives an empty selection.
        ArrayList<LocationModel> pLocations = new ArrayList<>();
        if(poi != null && poi.getLocation() != null) {
            pLocations.add(poi.getLocation());
        }
        this.selectedLocations = new LocationModel[pLocations.size()];
        pLocations.toArray(selectedLocations);

        init((MapSearchItem)poi, styleModel);
    }

    public void init(TourModel tour, StyleModel styleModel) {

        // Unlike the grid tile's set, the list keeps stop order and repeats, so stops at A, B, A
        // select three entries.
        ArrayList<LocationModel> tLocations = new ArrayList<>();
        for(TourStopModel stop : tour.getStops()) {
            if(stop.getPointOfInterest() != null && stop.getPointOfInterest().getLocation() != null) {
                tLocations.add(stop.getPointOfInterest().getLocation());
            }
        }
        this.selectedLocations = new LocationModel[tLocations.size()];
        tLocations.toArray(selectedLocations);

        init((MapSearchItem)tour, styleModel);
    }

    public void init(LocationModel location, StyleModel styleModel) {

        // A null location gives an empty selection.
        ArrayList<LocationModel> pLocations = new ArrayList<>();
        if(location != null) {
            pLocations.add(location);
        }
        this.selectedLocations = new LocationModel[pLocations.size()];
        pLocations.toArray(selectedLocations);

        init((MapSearchItem) location, styleModel);
    }

    public void init(LocationTypeModel locationTypeModel, StyleModel styleModel) {

        ArrayList<LocationModel> typeLocations = new ArrayList<>();
        // Every app location whose type ID equals this type's ID is selected, in app order; with a
        // null type the selection is empty.
        for (LocationModel loc : AppManager.getApp().getLocations()) {
            if (locationTypeModel != null && loc.getLocationTypeID().equals(locationTypeModel.getId())) {
                typeLocations.add(loc);
            }
        }
        this.selectedLocations = new LocationModel[typeLocations.size()];
        typeLocations.toArray(selectedLocations);

        init((MapSearchItem) locationTypeModel, styleModel);
    }


    /**
     * Visibility is set explicitly in each branch because rows are reused. The earlier icon and
     * image are cleared first, so when the icon text or asset is null nothing is drawn.
     */
    public void init(MapSearchItem mapSearchItem, StyleModel styleModel) {
        this.mapSearchItem = mapSearchItem;
        icon.setText("");
        img.setImageDrawable(null);
        switch (mapSearchItem.imageSource().getImageType()) {
            case emoji:
                if(mapSearchItem.imageSource().getText() != null) {
                    icon.setTypeface(FontCache.getFont(getContext(), "default"));

                    icon.setText(StyledActivity.fromHtml(mapSearchItem.imageSource().getText()));
                    icon.setVisibility(VISIBLE);
                }
                img.setVisibility(GONE);
                break;
            case fontAwesome:
                if(mapSearchItem.imageSource().getText() != null) {
                    icon.setTypeface(FontCache.getFont(getContext(), "Font Awesome"));

                    icon.setText(StyledActivity.fromHtml(mapSearchItem.imageSource().getText()));
                    icon.setVisibility(VISIBLE);
                }
                img.setVisibility(GONE);
                break;
            case symbolSigns:
                if(mapSearchItem.imageSource().getText() != null) {
                    icon.setTypeface(FontCache.getFont(getContext(), "Symbol Signs"));

                    icon.setText(StyledActivity.fromHtml(mapSearchItem.imageSource().getText()));
                    icon.setVisibility(VISIBLE);
                }
                img.setVisibility(GONE);
                break;
            case asset:
                if(mapSearchItem.getImageAsset() != null) {
                    img.setStyle(styleModel);

                    // Row images are always scaled to 64 by 85, whatever the row's size.
                    img.setImageBitmap(AppManager.getInstance().getScaledImage(mapSearchItem.getImageAsset(), 64, 85));
                    img.setVisibility(VISIBLE);
                }
                icon.setVisibility(GONE);
                break;
            default:
                // The drawable was cleared above, so the image view is shown empty and the icon is
                // hidden.
                img.setVisibility(VISIBLE);
                icon.setVisibility(GONE);
                break;
        }

        mainTitle.setText(mapSearchItem.getFullName());
        // Without a parent location the location text is cleared, so a reused row drops its
        // earlier text.
        if(mapSearchItem.getParentLocation() != null) {
            // The second line shows the parent location's full name.
            locationTitle.setText(mapSearchItem.getParentLocation().getFullName());
        } else {
            locationTitle.setText("");
        }


        // Without a background colour, the row keeps whatever background it had before.
        if(styleModel.getBackgroundColor() != null) {
            setBackgroundColor(styleModel.getBackgroundColor());
        }

        // Dimension resources are in pixels and truncated to int; the same padding is applied on
        // every init.
        int top = (int)this.getResources().getDimension(R.dimen.vert_margin);
        int left = (int)this.getResources().getDimension(R.dimen.horz_margin);

        setPadding(left, top, left, top);
    }

    @Override
    public LocationModel[] getSelectedLocations()
    {
        return selectedLocations;
    }

    @Override
    public MapSearchItem getMapSearchItem()
    {
        return mapSearchItem;
    }
}
