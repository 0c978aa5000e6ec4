/*
 * Holds one instruction entry loaded from JSON: optional text above and below an image, plus two
 * independent styles. setFieldFromJSON fills the fields key by key, builds each style as its own
 * StyleModel through the loader, and reports unknown keys to the loader.
 */
package com.norvelor.encuratecore.models;

import com.norvelor.encuratecore.JSONDataLoader;
import com.norvelor.encuratecore.JSONLoadable;

import org.json.JSONException;
import org.json.JSONObject;

public class InstructionModel implements JSONLoadable {
    private final AppModel app;

    public InstructionModel(AppModel app) {
        this.app = app;
    }

    // fields from the JSON data:

    private String textAbove = null;
    public String getTextAbove() { return textAbove; }

    private String textBelow = null;
    public String getTextBelow() { return textBelow; }

    private String imageAssetID = null;
    public String getImageAssetID() { return imageAssetID; }
    /**
     * The asset is looked up by ID on each call, and with no image key the lookup is given null.
     */
    public AssetModel getImageAsset() { return app.getAsset(imageAssetID); }

    private StyleModel style = null;
    public StyleModel getStyle() { return style; }

    private StyleModel footerStyle = null;
    public StyleModel getFooterStyle() { return footerStyle; }

    // JSON loading:

    @Override
    public void setFieldFromJSON(String key, JSONObject value, JSONDataLoader loader) throws JSONException {
        switch (key) {
        case "textAbove":
            this.textAbove = value.getString(key);
            break;
        case "textBelow":
            this.textBelow = value.getString(key);
            break;
        case "image":
            this.imageAssetID = value.getString(key);
            break;
        case "style":
            this.style = loader.loadFromJSON(new StyleModel(this.app), value.getJSONObject(key));
            break;
        case "footerStyle":
            // This is a separate StyleModel instance from style, and the two are loaded
            // independently.
            this.footerStyle = loader.loadFromJSON(new StyleModel(this.app), value.getJSONObject(key));
            break;
        default:
            loader.keyNotFound(key);
            break;
        }
    }
}
