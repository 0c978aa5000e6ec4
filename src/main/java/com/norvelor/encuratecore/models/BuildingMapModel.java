/*
 * Holds one building map entry loaded from JSON key by key through setFieldFromJSON, which reports
 * unknown keys to the loader. The image is kept only as an asset ID and is looked up in the shared
 * AppModel on each getImageAsset call. BySortOrder orders maps by their sortOrder value for
 * sorting.
 */
package com.norvelor.encuratecore.models;

import com.norvelor.encuratecore.JSONDataLoader;
import com.norvelor.encuratecore.JSONLoadable;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class BuildingMapModel implements JSONLoadable {
    private final AppModel app;

    public BuildingMapModel(AppModel app) {
        this.app = app;
    }

    // fields from the JSON data:

    private String id = "";
    public String getId() { return id; }

    private String fullName = "";
    public String getFullName() { return fullName; }

    private String shortName = null;
    /**
     * Falls back to fullName when no shortName key was loaded.
     */
    public String getShortName() { return (this.shortName == null) ? this.fullName : this.shortName; }

    private String imageAssetID = "";
    public String getImageAssetID() { return imageAssetID; }

    public AssetModel getImageAsset() {
        // The asset is looked up by ID on each call rather than stored in this object.
        return app.getAsset(imageAssetID);
    }

    private int sortOrder = 0;
    public int getSortOrder() { return sortOrder; }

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
        case "image":
            this.imageAssetID = value.getString(key);
            break;
        case "sortOrder":
            this.sortOrder = value.getInt(key);
            break;
        default:
            loader.keyNotFound(key);
            break;
        }
    }

    // simple class for use with Collections.sort

    static public class BySortOrder implements Comparator<BuildingMapModel> {
        @Override
        public int compare(BuildingMapModel o1, BuildingMapModel o2) {
            // Returns a negative value when o1 sorts first: sort orders 2 and 5 give -3, so the
            // map with 2 comes first.
            return o1.getSortOrder() - o2.getSortOrder();
        }
    }
}
