package com.norvelor.encuratecore.maps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.MapSearchItem;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.StyledActivity;
import com.norvelor.encuratecore.models.ActiveTours;
import com.norvelor.encuratecore.models.AllLikes;
import com.norvelor.encuratecore.models.AppModel;
import com.norvelor.encuratecore.models.AssetModel;
import com.norvelor.encuratecore.models.BuildingMapModel;
import com.norvelor.encuratecore.models.LocationModel;
import com.norvelor.encuratecore.models.MapRegionModel;
import com.norvelor.encuratecore.models.StyleModel;
import com.norvelor.encuratecore.pointsofinterest.PointsOfInterestActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Map screen: a header switching between the building maps, the shown map's image with an icon on
 * each selected location and a marker on the current location, and a search button. The selection
 * may be set before the view exists; it is drawn when the fragment resumes.
 */
public class MapFragment extends Fragment {

    private final AppModel app;
    /**
     * Empty rather than null, so the loops over maps and selection work before the view exists.
     */
    private BuildingMapModel[] maps = new BuildingMapModel[0];
    private BuildingMapModel shownMap = null;
    private LocationModel[] selectedLocations = new LocationModel[0];
    private MapSearchItem selectedSearchItem = null;
    private LocationModel currentLocation = null;

    private StyleModel pageStyle;
    private MapHeaderMenu headerMenu;
    private LinearLayout headerIconsWrap;
    private FrameLayout mapLayer;
    private ImageView mapImage;
    private Bitmap mapBitmap;
    private MapMarkerIcon markerIcon;

    /**
     * The locator's broadcast; no location extra means the visitor is nowhere known.
     */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String locationId = intent.getStringExtra(AppManager.UPDATE_CURRENT_LOCATION);
            currentLocation = (locationId == null) ? null : app.getLocation(locationId);
            // The receiver is registered only between onResume and onPause, so the views exist
            // here.
            showCurrentLocation();
        }
    };

    public MapFragment() {
        this.app = AppManager.getApp();
    }

    public static MapFragment newInstance() {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The search and survey hide the navbar; the map shows it again.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.map_frag, container, false);
        headerMenu = rootView.findViewById(R.id.map_header_menu);
        headerIconsWrap = rootView.findViewById(R.id.map_header_icons_wrap);
        mapLayer = rootView.findViewById(R.id.map_layer);
        mapImage = rootView.findViewById(R.id.map_img);
        markerIcon = rootView.findViewById(R.id.map_marker);

        pageStyle = new StyleModel(app.getStyle(), false, app.getBuildingMapsStyle());
        StyledActivity.applyStyleToView(getContext(), rootView.findViewById(R.id.map_frag_wrap), pageStyle);
        // The page style paints icons in the foreground colour; the marker keeps its own.
        markerIcon.setIconColors(pageStyle);

        // A copy is sorted, so the app's own array keeps its order; indexes into this copy are the
        // header button ids and header icon positions.
        maps = app.getBuildingMaps().clone();
        Arrays.sort(maps, new BuildingMapModel.BySortOrder());

        // MapHeaderMenu divides the width by the number of maps, so with none it is left out.
        if (maps.length > 0) {
            headerMenu.init(getActivity(), maps, pageStyle, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Button ids are the maps' indexes.
                    showMap(maps[v.getId()]);
                }
            });

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Each map's header icons get an equal share of the width inside the margins, e.g.
            // (1080 - 2 * 48) / 3 = 328 px for three maps.
            int width = (metrics.widthPixels - 2 * (int) getResources().getDimension(R.dimen.horz_margin)) / maps.length;
            for (int i = 0; i < maps.length; i++) {
                MapHeaderMenuIcons icons = new MapHeaderMenuIcons(getContext());
                icons.init(i, maps[i], pageStyle, width);
                icons.setGravity(Gravity.CENTER);
                // Zero width with weight 1 splits the row evenly, matching the width given to
                // init.
                headerIconsWrap.addView(icons, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
        } else {
            headerMenu.setVisibility(View.GONE);
        }

        // Icons are placed once the layer knows the image's shown size, and again on each change.
        mapLayer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                placeIcons();
            }
        });

        // A tap is checked against the selection icons in the layer's (their parent's) coordinates.
        mapLayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the lift acts as a tap; returning true for every event, including the down,
                // keeps the rest of the gesture coming to this listener.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    for (int i = 0; i < mapLayer.getChildCount(); i++) {
                        View child = mapLayer.getChildAt(i);
                        // The first hit in child order wins, so where icons overlap the lower one
                        // opens.
                        if (child instanceof MapSearchItemIcon && ((MapSearchItemIcon) child).isPointInBounds((int) event.getX(), (int) event.getY())) {
                            openLocation((LocationModel) child.getTag());
                            break;
                        }
                    }
                }
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Broadcasts are not received while paused, so the current location is read again on each
        // resume.
        String locatorId = AppManager.getInstance().getCurrentLocatorID();
        currentLocation = (locatorId == null) ? null : app.getLocationForLocator(locatorId);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(locationReceiver, new IntentFilter(AppManager.UPDATE_LOCATION_REQUEST));

        // Draws a selection that may have been set before the view existed.
        showMap(mapOfSelection());
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(locationReceiver);
        super.onPause();
    }

    /**
     * Empty selects nothing.
     */
    public void setSelectedLocationsFromSearch(LocationModel[] locations) {
        this.selectedLocations = locations;
        // Before the view exists only the field is kept; onResume draws it.
        if (getView() != null) {
            showMap(mapOfSelection());
        }
    }

    /**
     * Null selects nothing.
     */
    public void setSelectedSearchItem(MapSearchItem item) {
        this.selectedSearchItem = item;
        if (getView() != null) {
            showMap(mapOfSelection());
        }
    }

    /**
     * The first map by sort order holding a selected location, else the first map; null without
     * maps.
     */
    private BuildingMapModel mapOfSelection() {
        for (BuildingMapModel map : maps) {
            if (selectionOn(map)) {
                return map;
            }
        }
        return (maps.length > 0) ? maps[0] : null;
    }

    /**
     * Whether a selected location has a region on the map.
     */
    private boolean selectionOn(BuildingMapModel map) {
        for (LocationModel location : selectedLocations) {
            if (regionOn(location, map) != null) {
                return true;
            }
        }
        return false;
    }

    private void showMap(BuildingMapModel map) {
        // Without maps nothing is drawn; shownMap stays null so a later location broadcast keeps
        // the marker hidden, and showSelection, which needs a map, is not reached.
        if (map == null) {
            shownMap = null;
            return;
        }
        headerMenu.setActiveMenuItem(map);

        // Regions are given in pixels of the full image, so it is decoded unscaled; a redraw of
        // the map already in this view keeps its image.
        if (map != shownMap || mapImage.getDrawable() == null) {
            mapBitmap = AppManager.getInstance().getImage(map.getImageAsset());
            mapImage.setImageBitmap(mapBitmap);
        }
        // Set before showSelection and showCurrentLocation, which match regions against this map's
        // id.
        shownMap = map;

        showSelection();
        showCurrentLocation();
    }

    /**
     * One icon per region of a selected location on the shown map; the items found at one location
     * share its icon.
     */
    private void showSelection() {
        // Backwards, so removing a child does not shift the ones still to visit; the image and the
        // marker stay.
        for (int i = mapLayer.getChildCount() - 1; i >= 0; i--) {
            if (mapLayer.getChildAt(i) instanceof MapSearchItemIcon) {
                mapLayer.removeViewAt(i);
            }
        }

        for (LocationModel location : selectedLocations) {
            for (MapRegionModel region : location.getMapRegions()) {
                // Regions on other maps or without a centre point get no icon, as placeIcons needs
                // the point.
                if (!region.getMapId().equals(shownMap.getId()) || region.getCenterPoint() == null) {
                    continue;
                }
                MapSearchItemIcon icon = new MapSearchItemIcon(getContext());
                List<MapSearchItem> items = itemsAt(location);
                // itemsAt never returns an empty list, so the first item always exists.
                icon.init(new MapSearchItem[]{items.get(0)}, pageStyle);
                for (MapSearchItem item : items.subList(1, items.size())) {
                    icon.addMapSearchItem(item);
                    if (item.getImageAsset() != null) {
                        icon.addImageSourceOverride(new AssetModel[]{item.getImageAsset()});
                    }
                }
                icon.setMapInfo(region);
                // The tag is the location a tap on this icon opens.
                icon.setTag(location);
                // Stops the pulse when the icon leaves the window.
                icon.addOnAttachStateChangeListener(icon);
                // Below the marker, so the marker stays on top.
                mapLayer.addView(icon, mapLayer.indexOfChild(markerIcon));
            }
        }
    }

    /**
     * The selected items at a location: the points of interest of the active tours or the likes
     * there, or the selected item; the location itself when none is there.
     */
    private List<MapSearchItem> itemsAt(LocationModel location) {
        MapSearchItem[] candidates;
        // Tours and likes stand for many points of interest, so each of their points is checked;
        // any other item is checked as itself.
        if (selectedSearchItem instanceof ActiveTours) {
            candidates = ((ActiveTours) selectedSearchItem).getPointsOfInterest();
        } else if (selectedSearchItem instanceof AllLikes) {
            candidates = ((AllLikes) selectedSearchItem).getPointsOfInterest();
        } else if (selectedSearchItem != null) {
            candidates = new MapSearchItem[]{selectedSearchItem};
        } else {
            candidates = new MapSearchItem[0];
        }

        List<MapSearchItem> items = new ArrayList<>();
        for (MapSearchItem item : candidates) {
            // Matched by equals against each item's search locations.
            if (Arrays.asList(item.searchLocations()).contains(location)) {
                items.add(item);
            }
        }
        if (items.isEmpty()) {
            // An icon always needs an item; the location itself is used when no selected item is
            // there.
            items.add(location);
        }
        return items;
    }

    private void showCurrentLocation() {
        // The marker shows only when the visitor is known and has a region with a centre point on
        // the shown map.
        MapRegionModel region = (currentLocation == null || shownMap == null) ? null : regionOn(currentLocation, shownMap);
        markerIcon.setMapInfo(region);
        if (region != null) {
            markerIcon.showMapMarkerIconView();
            markerIcon.showMapMarkerIconBackground();
        } else {
            markerIcon.hideMapMarkerIconView();
            markerIcon.hideMapMarkerIconBackground();
        }

        // Each map's header icons tell whether the selection and the visitor are on that map.
        for (int i = 0; i < headerIconsWrap.getChildCount(); i++) {
            MapHeaderMenuIcons icons = (MapHeaderMenuIcons) headerIconsWrap.getChildAt(i);
            if (selectedSearchItem != null && selectionOn(icons.getMap())) {
                icons.updateFacilityIcon(selectedSearchItem);
            } else {
                icons.hideFacilityIcons();
            }
            if (currentLocation != null && regionOn(currentLocation, icons.getMap()) != null) {
                icons.showMarkerIcon();
            } else {
                icons.hideMarkerIcon();
            }
        }

        // A new layout runs the layer's layout listener, which places the marker and icons at
        // their new points.
        mapLayer.requestLayout();
    }

    /**
     * Centres each selection icon on its region's point, and puts the marker's tip on the current
     * location, scaling image pixels to the shown size.
     */
    private void placeIcons() {
        // Without a decoded image there is no scale to place by.
        if (mapBitmap == null) {
            return;
        }
        // Scales image pixels to shown pixels, e.g. a 2000 px wide image shown 1000 px wide gives
        // 0.5, so a point at x = 600 lands 300 px from the image's left edge.
        float scaleX = mapImage.getWidth() / (float) mapBitmap.getWidth();
        float scaleY = mapImage.getHeight() / (float) mapBitmap.getHeight();

        for (int i = 0; i < mapLayer.getChildCount(); i++) {
            View child = mapLayer.getChildAt(i);
            MapRegionModel region = null;
            // Selection icons are centred on the point; the marker uses its own offsets so its tip
            // sits there.
            float offsetX = child.getWidth() / 2f;
            float offsetY = child.getHeight() / 2f;
            if (child instanceof MapSearchItemIcon) {
                region = ((MapSearchItemIcon) child).getMapInfo();
            } else if (child == markerIcon) {
                region = markerIcon.getMapInfo();
                offsetX = markerIcon.getOffsetWidth();
                offsetY = markerIcon.getOffsetHeight();
            }
            if (region != null) {
                // Positions are in the layer's coordinates, so the image's offset within the layer
                // is added.
                child.setX(mapImage.getLeft() + region.getCenterPoint().getX() * scaleX - offsetX);
                child.setY(mapImage.getTop() + region.getCenterPoint().getY() * scaleY - offsetY);
            }
        }
    }

    /**
     * Lists the points of interest at a location whose type is tappable.
     */
    private void openLocation(LocationModel location) {
        // A location without a type, or with a type that is not tappable, ignores taps.
        if (location.getLocationType() == null || !location.getLocationType().isTappable()) {
            return;
        }
        Intent intent = new Intent(getActivity(), PointsOfInterestActivity.class);
        intent.putExtra("old", getClass().toString());
        intent.putExtra("new", PointsOfInterestActivity.class.toString());
        intent.putExtra(PointsOfInterestActivity.LOCATION_ID, location.getId());
        startActivity(intent);
    }

    /**
     * The location's first region on the map that has a centre point, or null.
     */
    private static MapRegionModel regionOn(LocationModel location, BuildingMapModel map) {
        for (MapRegionModel region : location.getMapRegions()) {
            if (region.getMapId().equals(map.getId()) && region.getCenterPoint() != null) {
                return region;
            }
        }
        return null;
    }
}
