/*
 * Draws one grid tile for the search screen and remembers which locations it selects. Each typed
 * init overload first works out selectedLocations, then hands off to the generic init, which
 * stores the item, shows a glyph or an image, and sets the title. setDimensions should come first,
 * because the generic init uses the stored width to scale asset images to the tile's image box.
 * Sets deduplicate the selected locations, and the class answers SearchItem queries for click
 * handlers.
 */
package com.norvelor.encuratecore.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.collection.ArraySet;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.FontCache;
import com.norvelor.encuratecore.IconView;
import com.norvelor.encuratecore.MapSearchItem;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.StyledActivity;
import com.norvelor.encuratecore.StyledImageView;
import com.norvelor.encuratecore.TitleTextView;
import com.norvelor.encuratecore.models.ActiveTours;
import com.norvelor.encuratecore.models.AllLikes;
import com.norvelor.encuratecore.models.LocationModel;
import com.norvelor.encuratecore.models.LocationTypeModel;
import com.norvelor.encuratecore.models.PointOfInterestModel;
import com.norvelor.encuratecore.models.StyleModel;
import com.norvelor.encuratecore.models.TourModel;
import com.norvelor.encuratecore.models.TourStopModel;

import java.util.Set;

public class SearchItemCell extends ConstraintLayout implements SearchItem {

    /**
     * Stays -1 until setDimensions runs, and then the generic init loads the image unscaled.
     */
    private int width = -1;
    private MapSearchItem mapSearchItem;
    /**
     * Starts as an empty array, so callers get no null before any init.
     */
    private LocationModel[] selectedLocations = new LocationModel[0];

    public SearchItemCell(Context context) {
        this(context, null);
    }

    public SearchItemCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchItemCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.search_item_cell, this);
    }

    public void setDimensions(int width)
    {
        this.width = width;
        // The image box keeps a 4:3 shape, for example 360 wide gives 270 high; integer division
        // truncates, so 101 gives 75.
        int height = (width * 3) / 4;

        LinearLayout img = findViewById(R.id.search_item_cell_img_wrap);
        img.setLayoutParams(new ConstraintLayout.LayoutParams(width, height));
    }

    public void init(PointOfInterestModel poi, StyleModel styleModel) {

        // A point of interest contributes at most its one location; a null point or location
        // leaves the array empty.
        Set<LocationModel> pLocations = new ArraySet<>();
        if(poi != null && poi.getLocation() != null) {
            pLocations.add(poi.getLocation());
        }
        this.selectedLocations = new LocationModel[pLocations.size()];
        pLocations.toArray(selectedLocations);


        init((MapSearchItem)poi, styleModel);
    }

    public void init(TourModel tour, StyleModel styleModel) {

        Set<LocationModel> pLocations = new ArraySet<>();
        // Stops without a point of interest or location are skipped, and the set drops repeats, so
        // stops at locations A, B, A select two locations.
        for(TourStopModel stop : tour.getStops()) {
            if(stop.getPointOfInterest() != null && stop.getPointOfInterest().getLocation() != null) {
                pLocations.add(stop.getPointOfInterest().getLocation());
            }
        }
        this.selectedLocations = new LocationModel[pLocations.size()];
        pLocations.toArray(selectedLocations);

        init((MapSearchItem)tour, styleModel);
    }

    public void init(LocationModel location, StyleModel styleModel) {

        Set<LocationModel> pLocations = new ArraySet<>();
        // A null location gives an empty selection.
        if(location != null) {
            pLocations.add(location);
        }
        this.selectedLocations = new LocationModel[pLocations.size()];
        pLocations.toArray(selectedLocations);

        init((MapSearchItem) location, styleModel);
    }

    public void init(LocationTypeModel locationTypeModel, StyleModel styleModel) {

        Set<LocationModel> typeLocations = new ArraySet<>();
        // Every app location whose type ID equals this type's ID is selected; with a null type
        // nothing matches and the array is empty.
        for (LocationModel loc : AppManager.getApp().getLocations()) {
            if (locationTypeModel != null && loc.getLocationTypeID().equals(locationTypeModel.getId())) {
                typeLocations.add(loc);
            }
        }
        this.selectedLocations = new LocationModel[typeLocations.size()];
        typeLocations.toArray(selectedLocations);

        init((MapSearchItem) locationTypeModel, styleModel);
    }

    public void init(AllLikes allLikesModel, StyleModel styleModel) {

        // The collection model supplies its own selection, which is stored as returned.
        this.selectedLocations = allLikesModel.searchLocations();
        init((MapSearchItem) allLikesModel, styleModel);
    }

    public void init(ActiveTours allActiveToursModel, StyleModel styleModel) {

        this.selectedLocations = allActiveToursModel.searchLocations();
        init((MapSearchItem) allActiveToursModel, styleModel);
    }

    /**
     * Called directly, this leaves selectedLocations as the previous init set it; only the typed
     * overloads recompute it.
     */
    public void init(MapSearchItem mapSearchItem, StyleModel styleModel) {
        this.mapSearchItem = mapSearchItem;

        StyledImageView normalPic = findViewById(R.id.search_item_cell_img);

        IconView fontPic = findViewById(R.id.search_item_cell_icon);

        // Icon types show the glyph and hide the image; asset shows the image and hides the glyph.
        // When the text or asset is null, nothing is drawn, but the other view is still hidden.
        // Both are shown first, so a cell filled again shows a view hidden the time before.
        normalPic.setVisibility(VISIBLE);
        fontPic.setVisibility(VISIBLE);
        // emoji, fontAwesome and symbolSigns differ only in the cached font used to draw the HTML
        // text.
        switch (mapSearchItem.imageSource().getImageType()) {
            case emoji:
                if(mapSearchItem.imageSource().getText() != null) {
                    fontPic.setTypeface(FontCache.getFont(getContext(), "default"));
                    fontPic.setText(StyledActivity.fromHtml(mapSearchItem.imageSource().getText()));
                }
                normalPic.setVisibility(GONE);
                break;
            case fontAwesome:
                if(mapSearchItem.imageSource().getText() != null) {
                    fontPic.setTypeface(FontCache.getFont(getContext(), "Font Awesome"));
                    fontPic.setText(StyledActivity.fromHtml(mapSearchItem.imageSource().getText()));
                }
                normalPic.setVisibility(GONE);
                break;
            case symbolSigns:
                if(mapSearchItem.imageSource().getText() != null) {
                    fontPic.setTypeface(FontCache.getFont(getContext(), "Symbol Signs"));
                    fontPic.setText(StyledActivity.fromHtml(mapSearchItem.imageSource().getText()));
                }
                normalPic.setVisibility(GONE);
                break;
            case asset:
                if(mapSearchItem.getImageAsset() != null) {
                    normalPic.setStyle(styleModel);
                    // A positive width scales the asset to width by three quarters of width,
                    // matching the box setDimensions sized; otherwise the full image is loaded.
                    if (width > 0) {
                        int height = (width * 3) / 4;
                        normalPic.setImageBitmap(AppManager.getInstance().getScaledImage(mapSearchItem.getImageAsset(), width, height));

                    } else {
                        normalPic.setImageBitmap(AppManager.getInstance().getImage(mapSearchItem.getImageAsset()));
                    }
                }
                fontPic.setVisibility(GONE);
                break;
            default:
                fontPic.setVisibility(GONE);
                break;
        }

        // Set for every image type, including the default case.
        TitleTextView title = findViewById(R.id.search_item_cell_title);
        title.setText(mapSearchItem.getFullName());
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
