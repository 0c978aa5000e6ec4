/*
 * Holds one gallery item loaded from JSON key by key through setFieldFromJSON, which builds a
 * nested StyleModel through the loader and reports unknown keys back to it. The id is an int here,
 * and the image is kept as an asset ID that is looked up in the shared AppModel when getImageAsset
 * is called.
 */
package com.norvelor.encuratecore.models;

import com.norvelor.encuratecore.JSONDataLoader;
import com.norvelor.encuratecore.JSONLoadable;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryItemModel implements JSONLoadable {
    private final AppModel app;

    public GalleryItemModel(AppModel app) {
        this.app = app;
    }

    // fields from the JSON data:

    private int id = 0;
    public int getId() { return id; }

    private String fullName = "";
    public String getFullName() { return fullName; }

    private String shortName = null;
    /**
     * Falls back to fullName when no shortName key was loaded.
     */
    public String getShortName() { return (this.shortName == null) ? this.fullName : this.shortName; }

    private StyleModel style = null;
    public StyleModel getStyle() { return style; }

    private String description = "";
    public String getDescription() { return description; }

    /**
     * Stays null until an image key is loaded, and until then getImageAsset passes null to the
     * AppModel lookup.
     */
    private String assetID = null;
    public String getImageAssetID() { return assetID; }
    public AssetModel getImageAsset() { return app.getAsset(assetID); }

    // JSON loading:

    @Override
    public void setFieldFromJSON(String key, JSONObject value, JSONDataLoader loader) throws JSONException {
        switch (key) {
        case "id":
            // getInt throws JSONException when the value cannot be read as an integer.
            this.id = value.getInt(key);
            break;
        case "fullName":
            this.fullName = value.getString(key);
            break;
        case "shortName":
            this.shortName = value.getString(key);
            break;
        case "style":
            this.style = loader.loadFromJSON(new StyleModel(this.app), value.getJSONObject(key));
            break;
        case "description":
            this.description = value.getString(key);
            break;
        case "image":
            this.assetID = value.getString(key);
            break;
        default:
            loader.keyNotFound(key);
            break;
        }
    }
}
