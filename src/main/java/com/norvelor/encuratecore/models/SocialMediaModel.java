/*
 * Holds one social media entry read from JSON: its ID, names, an image asset ID, the text for a
 * post, extra instructions, hashtags and a media type. setFieldFromJSON sets one field per
 * recognized key, and absent keys keep their defaults. The image asset is resolved through the
 * shared AppModel each time it is requested.
 */
package com.norvelor.encuratecore.models;

import com.norvelor.encuratecore.JSONDataLoader;
import com.norvelor.encuratecore.JSONLoadable;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialMediaModel implements JSONLoadable {
    private final AppModel app;

    public SocialMediaModel(AppModel app) {
        this.app = app;
    }

    //****************************************************************************

    private String id = "";
    public String getId() {
        return this.id;
    }

    private String fullName = "";
    public String getFullName() {
        return this.fullName;
    }

    private String shortName = null;
    public String getShortName() {
        // Falls back to the full name while no "shortName" key has been read.
        return this.shortName != null ? this.shortName : this.fullName;
    }

    /**
     * Null until an "image" key is read, unlike the text fields, which start empty.
     */
    private String imageAssetID;
    public String getImageAssetID() {
        return this.imageAssetID;
    }
    public AssetModel getImageAsset() {
        return this.app.getAsset(this.imageAssetID);
    }

    @SuppressWarnings("WeakerAccess")
    private String bodyForPost = "";
    public String getBodyForPost() {
        return this.bodyForPost;
    }

    private String additionalInstructions = "";
    public String getAdditionalInstructions() {
        return this.additionalInstructions;
    }

    /**
     * Filled from the JSON key "hashtags", all lowercase, and kept as a single string exactly as
     * given.
     */
    private String hashTags = "";
    public String getHashTags() {
        return this.hashTags;
    }

    public enum MediaType {
        imageFrame,
        somethingElse
    }

    /**
     * Defaults to somethingElse when the JSON has no "type" key.
     */
    @SuppressWarnings("WeakerAccess")
    private MediaType mediaType = MediaType.somethingElse;
    public MediaType getMediaType() {
        return this.mediaType;
    }

    //****************************************************************************
    //****************************************************************************
    //region|  JSONLoadable Methods

    public void setFieldFromJSON(String key, JSONObject object, JSONDataLoader loader) throws JSONException {
        // Keys are case-sensitive, and unrecognized ones are reported to the loader's keyNotFound.
        switch (key) {
            case "id":
                this.id = object.getString(key);
                break;

            case "fullName":
                this.fullName = object.getString(key);
                break;

            case "shortName":
                this.shortName = object.getString(key);
                break;

            case "bodyForPost":
                this.bodyForPost = object.getString(key);
                break;

            case "additionalInstructions":
                this.additionalInstructions = object.getString(key);
                break;

            case "hashtags":
                this.hashTags = object.getString(key);
                break;

            case "image":
                this.imageAssetID = object.getString(key);
                break;

            case "type":
                // Only the exact strings "imageFrame" and "somethingElse" are accepted. Anything
                // else goes to cantConvertValue, and if that returns, the current media type
                // stays.
                switch (object.getString(key)) {
                    case "imageFrame":
                        this.mediaType = MediaType.imageFrame;
                        break;
                    case "somethingElse":
                        this.mediaType = MediaType.somethingElse;
                        break;

                    default:
                        loader.cantConvertValue(key, object);
                }
                break;

            default:
                loader.keyNotFound(key);
        }
    }

    //endregion
    //****************************************************************************
    //****************************************************************************
}
