/*
 * Holds one location in a tree linked through parent IDs, loaded from JSON and offered to map
 * search through MapSearchItem. setFieldFromJSON fills the fields key by key, including locator
 * IDs, social media IDs and an array of MapRegionModel objects built one element at a time through
 * the loader. The parent location, the location type and the image asset are stored as IDs and
 * looked up in the shared AppModel on each call. Search uses the map regions to decide whether a
 * location is searchable, and it matches on the location's names.
 */
package com.norvelor.encuratecore.models;

import com.norvelor.encuratecore.ImageSource;
import com.norvelor.encuratecore.JSONDataLoader;
import com.norvelor.encuratecore.JSONLoadable;
import com.norvelor.encuratecore.MapSearchItem;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationModel implements JSONLoadable, MapSearchItem {
    /**
     * A location whose parentLocationID equals this value is a root and has no parent.
     */
    static public final String RootLocationsParentId = "root";
    private final AppModel app;
    
    public LocationModel(AppModel app) {
        this.app = app;
    }

    // fields from the JSON data:

    private String id = "";
    @Override
    public String getId() { return id; }

    private String fullName = "";
    @Override
    public String getFullName() { return fullName; }

    private String shortName = null;
    @Override
    public String getShortName() { return (this.shortName == null) ? this.fullName : this.shortName; }

    private String description = "";
    public String getDescription() { return description; }

    private String imageAssetID = null;
    @Override
    public String getImageAssetID() { return imageAssetID; }
    @Override
    public AssetModel getImageAsset() {
        return app.getAsset(imageAssetID);
    }

    private String[] locatorIDs = new String[0];
    public String[] getLocatorIDs() { return locatorIDs; }

    private MapRegionModel[] mapRegions = new MapRegionModel[0];
    public MapRegionModel[] getMapRegions() { return mapRegions; }

    /**
     * Defaults to the empty string, which is not the root marker. A location loaded without
     * parentLocationID is therefore not a root, and its parent is looked up with an empty ID.
     */
    private String parentLocationID = "";
    public String getParentLocationID() { return parentLocationID; }
    @Override
    public LocationModel getParentLocation() {
        if (isRootLocation()) {
            return null;
        }
        return app.getLocation(parentLocationID);
    }
    public boolean isRootLocation() {
        return Objects.equals(parentLocationID, RootLocationsParentId);
    }

    private String locationTypeID = "";
    public String getLocationTypeID() { return locationTypeID; }
    public LocationTypeModel getLocationType() {
        return app.getLocationType(locationTypeID);
    }

    private String[] socialMediaIDs = new String[0];
    /**
     * Merges this location's IDs with the app-wide ones in a HashSet, so an ID present in both
     * appears once and the order of the result is not fixed.
     */
    public String[] getSocialMediaIDs() {
        HashSet<String> results = new HashSet<>();
        results.addAll(Arrays.asList(this.socialMediaIDs));
        results.addAll(Arrays.asList(app.getGlobalSocialMediaIDs()));
        return results.toArray(new String[0]);
    }
    public Boolean hasSocialMedia() {
        // Counts only this location's own IDs, not the app-wide ones that getSocialMediaIDs adds.
        return (socialMediaIDs.length > 0 );
    }


    private boolean isHighlight = false;
    @Override
    public boolean isHighlight() { return isHighlight; }

    private boolean isAmenity = false;
    @Override
    public boolean isAmenity() { return isAmenity; }


    // MapSearchItem implementation

    @Override
    public boolean isSearchable() {
        // A location is searchable when at least one of its map regions has shapes.
        for (MapRegionModel mapRegion : this.mapRegions) {
            if (mapRegion.getShapes().length != 0){
                return true;
            }
        }

        return false;
    }

    @Override
    public LocationModel[] searchLocations() {
        // A location is its own search result, returned as an array with one element.
        LocationModel[] l = new LocationModel[1];
        l[0] = this;
        return l;
    }

    @Override
    public ImageSource imageSource() {
        // The location's own image comes first. Without one, the location type's image source is
        // used, and with no type an ImageSource of type none is returned.
        if (this.imageAssetID != null) {
            return new ImageSource(ImageSource.ImageType.asset, null, this.imageAssetID);
        }
        else {
            LocationTypeModel lType = this.getLocationType();
            if (lType != null) {
                return lType.imageSource();
            }
            else {
                return new ImageSource(ImageSource.ImageType.none, null, null);
            }
        }
    }

    /**
     * Only the names are lowercased here, not search, so the caller must pass lowercase text:
     * "Main Lobby" matches "lob" but not "Lob".
     */
    public boolean matchesSearchString(String search) {
        if (this.fullName.toLowerCase().contains(search)) {
            return true;
        }
        // shortName is checked only when it was loaded, because the fallback name, fullName, was
        // already tested above.
        if (this.shortName != null && this.shortName.toLowerCase().contains(search)) {
            return true;
        }
        return false;
    }

    // JSON loading:

    @Override
    public void setFieldFromJSON(String key, JSONObject value, JSONDataLoader loader) throws JSONException {
        switch (key) {
        case "id":
            this.id = value.getString(key);
            break;
        case "fullName":
            this.fullName = value.getString(key);
            break;
        case "shortName":
            this.shortName = value.getString(key);
            break;
        case "description":
            this.description = value.getString(key);
            break;
        case "image":
            this.imageAssetID = value.getString(key);
            break;
        case "locatorIDs":
            this.locatorIDs = loader.loadStringsFrom(value.getJSONArray(key));
            break;
        case "parentLocationID":
            this.parentLocationID = value.getString(key);
            break;
        case "locationTypeID":
            this.locationTypeID = value.getString(key);
            break;
        case "mapInfo":
        {
            JSONArray array = value.getJSONArray(key);
            // The array is sized from the JSON array and filled by index. It is assigned only
            // after every element has loaded, so if an element throws, the previous regions stay
            // in place.
            MapRegionModel[] regions = new MapRegionModel[array.length()];
            for (int i = 0; i != array.length(); ++i) {
                regions[i] = loader.loadFromJSON(new MapRegionModel(), array, i);
            }
            this.mapRegions = regions;
            break;
        }
        case "isHighlight":
            this.isHighlight = value.getBoolean(key);
            break;

        case "isAmenity":
            this.isAmenity = value.getBoolean(key);
            break;

        case "socialMediaIDs":
            this.socialMediaIDs = loader.loadStringsFrom(value.getJSONArray(key));
            break;
        default:
            loader.keyNotFound(key);
            break;
        }
    }
}
