/*
 * Holds one asset entry read key by key from JSON by setFieldFromJSON, which passes unknown keys
 * back to the loader's keyNotFound. The stored fileType drives isImage, isVideo and isAudio
 * through its prefix.
 */
package com.norvelor.encuratecore.models;

import com.norvelor.encuratecore.JSONDataLoader;
import com.norvelor.encuratecore.JSONLoadable;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetModel implements JSONLoadable {
    private final AppModel app;

    public AssetModel(AppModel app) {
        this.app = app;
    }

    // fields from the JSON data:

    private String id = "";
    public String getId() { return id; }

    private String path = "";
    public String getPath() { return path; }

    /**
     * Stays null until a fileType key is loaded, so all three media checks return false for an
     * asset without one.
     */
    private String fileType = null;
    public String getFileType() { return fileType; }

    // methods based on processed fields:

    public boolean isImage() {
        return this.fileType != null && this.fileType.startsWith("image/");
    }
    public boolean isVideo() {
        return this.fileType != null && this.fileType.startsWith("video/");
    }
    public boolean isAudio() {
        return this.fileType != null && this.fileType.startsWith("audio/");
    }

    // JSON loading:

    @Override
    public void setFieldFromJSON(String key, JSONObject value, JSONDataLoader loader) throws JSONException {
        switch (key) {
        case "id":
            this.id = value.getString(key);
            break;
        case "path":
            this.path = value.getString(key);
            break;
        case "fileType":
            // Lowercased so the prefix checks ignore case: "Image/PNG" is stored as "image/png",
            // and isImage then returns true.
            this.fileType = value.getString(key).toLowerCase();
            break;
        default:
            loader.keyNotFound(key);
            break;
        }
    }
}
