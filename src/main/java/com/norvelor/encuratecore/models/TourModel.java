/*
 * Represents a tour: an ordered list of stops with names, description, image, optional styles and
 * flags, loaded from JSON and exposed as a MapSearchItem. Stops hold only POI IDs, and each stop
 * looks up its point of interest in the shared AppModel. As a result, locator matching,
 * searchability and search locations all depend on what the app holds at the moment they are
 * called. Styles are parsed into separate StyleModel instances bound to the same app.
 */
package com.norvelor.encuratecore.models;

import com.norvelor.encuratecore.ImageSource;
import com.norvelor.encuratecore.JSONDataLoader;
import com.norvelor.encuratecore.JSONLoadable;
import com.norvelor.encuratecore.MapSearchItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TourModel implements JSONLoadable, MapSearchItem {

    public TourModel(AppModel app) {
        this.app = app;
    }

    // JSONLoadable
    @Override
    public void setFieldFromJSON(String key, JSONObject json, JSONDataLoader loader) throws JSONException {
        switch (key) {
            case "id":
                id = json.getString(key);
                break;
            case "shortName":
                shortName = json.getString(key);
                break;
            case "fullName":
                fullName = json.getString(key);
                break;
            case "description":
                description = json.getString(key);
                break;
            case "image":
                imageAssetID = json.getString(key);
                break;
            case "style":
                // Each style key gets its own fresh StyleModel, so the three styles are
                // independent and any of them stays null if its key is absent.
                style = loader.loadFromJSON(new StyleModel(app), json.getJSONObject(key));
                break;
            case "tourSelectionItemStyle":
                tourSelectionItemStyle = loader.loadFromJSON(new StyleModel(app), json.getJSONObject(key));
                break;
            case "pointsOfInterestItemStyle":
                pointsOfInterestItemStyle = loader.loadFromJSON(new StyleModel(app), json.getJSONObject(key));
                break;
            case "timeEstimate":
                timeEstimate = json.getInt(key);
                break;
            case "stops":
                JSONArray jsonStops = json.getJSONArray(key);
                TourStopModel[] stops = new TourStopModel[jsonStops.length()];
                // Each element is either a stop object loaded through the loader or a bare value
                // read as a POI ID string. The array keeps the JSON order, which the locator
                // lookups below rely on.
                for (int i = 0; i != jsonStops.length(); ++i) {
                    final JSONObject jsonStop = jsonStops.optJSONObject(i);
                    if (jsonStop != null)
                        stops[i] = loader.loadFromJSON(new TourStopModel(app), jsonStop);
                    else        // stop given only by its POI ID string
                        stops[i] = new TourStopModel(app, jsonStops.getString(i));
                }
                // The whole array is replaced, so a repeated stops key keeps only the last list.
                this.stops = stops;
                break;
            case "isHighlight":
                isHighlight = json.getBoolean(key);
                break;
            case "isAmenity":
                isAmenity = json.getBoolean(key);
                break;
            case "showOnSelectionScreen":
                showOnSelectionScreen = json.getBoolean(key);
                break;
            default:
                loader.keyNotFound(key);
        }
    }

    // Getters
    @Override
    public String getId() {
        return id;
    }
    @Override
    public String getFullName() {
        return fullName;
    }
    @Override
    public String getShortName() {
        // Falls back to fullName when no short name was set. A tour given only the fullName "Old
        // Town Walk" returns that for both names.
        return (shortName != null) ? shortName : fullName;
    }
    public int getTimeEstimate() { return timeEstimate; }
    @Override
    public LocationModel getParentLocation() { return null; }
    public TourStopModel[] getStops() {
        return stops;
    }
    public StyleModel getStyle() { return style; }
    public StyleModel getTourSelectionItemStyle() { return tourSelectionItemStyle; }
    public StyleModel getPointsOfInterestItemStyle() { return pointsOfInterestItemStyle; }
    public String getDescription() { return description; }
    @Override
    public String getImageAssetID() {
        return imageAssetID;
    }
     @Override
    public AssetModel getImageAsset() { return app.getAsset(imageAssetID); }
    @Override
    public boolean isHighlight() {
        return isHighlight;
    }
    @Override
    public boolean isAmenity() {
        return isAmenity;
    }
    public boolean showOnSelectionScreen() {
        return showOnSelectionScreen;
    }

    /**
     * Returns the earliest stop in tour order whose POI carries the locator, or null when none
     * does. Stops whose POI the app cannot resolve never match.
     */
    public TourStopModel getFirstStopForLocator(String locatorID){
        for (TourStopModel stop : stops){
            if(stop.hasLocator(locatorID)){
                return stop;
            }
        }
        return null;
    }

    /**
     * Uses the same match as getFirstStopForLocator but keeps every hit in tour order. Returns an
     * empty list rather than null when nothing matches.
     */
    public List<TourStopModel> getStopsForLocator(String locatorID){
        List<TourStopModel> result = new ArrayList<>();
        for(TourStopModel stop : stops){
            if(stop.hasLocator(locatorID)){
                result.add(stop);
            }
        }
        return result;
    }

     @Override
    public boolean isSearchable() {
        // True as soon as one stop resolves to a searchable POI. A tour with no stops, or with
        // only unresolved POIs, is not searchable.
        for(TourStopModel stop : stops){
            final PointOfInterestModel poi = stop.getPointOfInterest();
            if (poi != null && poi.isSearchable())
                return true;
        }
        return false;
    }

    @Override
    public LocationModel[] searchLocations() {
        final ArrayList<LocationModel> searchLocations = new ArrayList<>();
        for(TourStopModel stop: stops) {
            final PointOfInterestModel poi = stop.getPointOfInterest();
            // Stops whose POI or location is missing are skipped. The array can therefore be
            // shorter than stops, and it holds the same location twice if two stops share a POI.
            final LocationModel stopLoc = (poi != null) ? poi.getLocation() : null;
            if (stopLoc != null)
                searchLocations.add(stopLoc);
        }
        return searchLocations.toArray(new LocationModel[0]);
    }

    @Override
    public ImageSource imageSource() {
        // Without an image ID the result is an ImageSource of type none rather than null, so
        // callers always get an object.
        if(imageAssetID != null)
            return new ImageSource(ImageSource.ImageType.asset, null, imageAssetID);
        else
            return new ImageSource(ImageSource.ImageType.none, null, null);
    }

    /* Values */
    private String id                        = "";
    private String fullName                  = "";
    private String shortName                 = null;
    /**
     * Stays Integer.MIN_VALUE when the JSON has no timeEstimate key, which keeps it distinct from
     * an estimate of zero.
     */
    private int    timeEstimate                  = Integer.MIN_VALUE;
    private TourStopModel[] stops                = {};
    private StyleModel style                     = null;
    private StyleModel tourSelectionItemStyle    = null;
    private StyleModel pointsOfInterestItemStyle = null;

    private String description               = "";
    private String imageAssetID              = null;
    private boolean isHighlight              = false;
    private boolean isAmenity                = false;
    /**
     * Tours appear on the selection screen unless the JSON sets this to false.
     */
    private boolean showOnSelectionScreen    = true;


    /* Pointer */
    private final AppModel app;
}
