/*
 * Describes a category of locations read from JSON: its ID, display names, boolean flags and the
 * image used to draw it. A search can treat the category as one item that stands for every
 * location of that type. Fields keep their defaults until setFieldFromJSON receives the matching
 * key, and each key overwrites only its own field. The search methods and getImageAsset read
 * through the shared AppModel, matching each location's type ID against this id. Their answers
 * therefore change with the locations and assets the app has loaded.
 */
package com.norvelor.encuratecore.models;

import com.norvelor.encuratecore.ImageSource;
import com.norvelor.encuratecore.JSONDataLoader;
import com.norvelor.encuratecore.JSONLoadable;
import com.norvelor.encuratecore.MapSearchItem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is bound to the AppModel passed in, which supplies locations and assets on every
 * lookup; nothing from the app is cached here.
 */
public class LocationTypeModel implements JSONLoadable, MapSearchItem {
    private final AppModel app;

    public LocationTypeModel(AppModel app) {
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
        // shortName stays null until a "shortName" key is read, so a type without one shows its
        // full name here.
        return this.shortName != null ? this.shortName : this.fullName;
    }

    @SuppressWarnings("WeakerAccess")
    private boolean isExhibitSpace = false;
    public boolean isExhibitSpace() {
        return this.isExhibitSpace;
    }

    private boolean isHighlight = false;
    public boolean isHighlight() {
        return this.isHighlight;
    }

    private boolean isAmenity = false;
    public boolean isAmenity() {
        return this.isAmenity;
    }

    private boolean isTappable = false;
    public boolean isTappable() {
        return this.isTappable;
    }


     @SuppressWarnings("WeakerAccess")
     private ImageSource.ImageType imageType = ImageSource.ImageType.none;
     public ImageSource.ImageType getImageType() {
        return this.imageType;
     }

     private String imageAssetID = null;
    public String getImageAssetID() {
        return this.imageAssetID;
    }
    public AssetModel getImageAsset() {
        // Looks the asset up in the app on each call using the stored ID rather than holding a
        // reference to it.
        return this.app.getAsset(this.imageAssetID);
    }


    private String imageText = null;
    public String getImageText() {
        return this.imageText;
    }


    //****************************************************************************
    //****************************************************************************
    //region|  Computed properties

    public LocationModel getParentLocation() {
        // A location type sits under no location, so it reports no parent.
        return null;
    }

     /**
      * True once any location whose type ID equals this id is itself searchable; with no such
      * location, or none searchable, the result is false. equals is called on each location's type
      * ID, so those IDs are expected to be non-null.
      */
     @Override
     public boolean isSearchable() {
         for (LocationModel location : this.app.getLocations()) {
             if (location.getLocationTypeID().equals(this.id) && location.isSearchable()) {
                 return true;
             }
         }
         return false;
     }

     /**
      * Unlike isSearchable, this collects every location of this type, searchable or not, in the
      * order the app lists them. It returns an empty array, not null, when none match.
      */
     @Override
     public LocationModel[] searchLocations() {
         ArrayList<LocationModel> locations = new ArrayList<>();
         for (LocationModel location : this.app.getLocations()) {
             if (location.getLocationTypeID().equals(this.id)) {
                 locations.add(location);
             }
         }

         return locations.toArray(new LocationModel[0]);
     }

    /**
     * Built fresh from the current fields on each call, so a type read without an "imageSource"
     * key yields type none.
     */
    @Override
    public ImageSource imageSource() {
        return new ImageSource(this.imageType, this.imageText, this.imageAssetID);
    }

    //****************************************************************************
    //endregion


    //****************************************************************************
    //region|  JSONLoadable Methods

    public void setFieldFromJSON(String key, JSONObject object, JSONDataLoader loader) throws JSONException {
        // Keys are exact and case-sensitive. The JSON key "isFindable" is what sets the amenity
        // flag, since no "isAmenity" case exists here. Unrecognized keys are passed to the
        // loader's keyNotFound.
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

            case "isExhibitSpace":
                this.isExhibitSpace = object.getBoolean(key);
                break;

            case "isHighlight":
                this.isHighlight = object.getBoolean(key);
                break;

            case "isFindable":
                this.isAmenity = object.getBoolean(key);
                break;

            case "isTappable":
                this.isTappable = object.getBoolean(key);
                break;

            case "image":
                this.imageAssetID = object.getString(key);
                break;

            case "imageSource":
                // Maps the short source names to enum values: for example "fa" becomes fontAwesome
                // and "assets" becomes asset. Any other string goes to cantConvertValue, and if
                // that returns, the previous imageType is kept.
                switch (object.getString(key)) {
                    case "none":
                        this.imageType = ImageSource.ImageType.none;
                        break;

                    case "fa":
                        this.imageType = ImageSource.ImageType.fontAwesome;
                        break;

                    case "emoji":
                        this.imageType = ImageSource.ImageType.emoji;
                        break;

                    case "assets":
                        this.imageType = ImageSource.ImageType.asset;
                        break;

                    case "symbolSigns":
                        this.imageType = ImageSource.ImageType.symbolSigns;
                        break;

                    default:
                        loader.cantConvertValue(key, object);
                }
                break;

            case "imageText":
                this.imageText = object.getString(key);
                break;

            default:
                loader.keyNotFound(key);
        }
    }

    //endregion
    //****************************************************************************
    //****************************************************************************
}
