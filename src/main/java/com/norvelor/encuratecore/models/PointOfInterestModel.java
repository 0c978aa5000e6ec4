/*
 * Represents one point of interest read from JSON: names, description, image, styles, gallery
 * items, map regions, and the IDs of its parent location, locators and social media entries. Most
 * lookups go through the shared AppModel by ID, and several answers fall back to the parent
 * location. The social media IDs are merged with the location's, isSearchable and searchLocations
 * defer to it, and getMapInfoForMap uses its map regions when this point has none. Nested styles,
 * map regions and gallery items are created here and filled by the loader, and each style gets its
 * own StyleModel tied to the app. The liked state is read from the AppManager singleton rather
 * than stored here.
 */
package com.norvelor.encuratecore.models;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.ImageSource;
import com.norvelor.encuratecore.JSONDataLoader;
import com.norvelor.encuratecore.JSONLoadable;
import com.norvelor.encuratecore.MapSearchItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointOfInterestModel implements JSONLoadable, MapSearchItem {
    /**
     * Sets how the gallery is presented. It is parsed from the "galleryType" key, where the JSON
     * word "thumbnail" selects thumbnails.
     */
    public enum GalleryType {
        thumbnails,
        button
    }

    private final AppModel app;

    public PointOfInterestModel(AppModel app) {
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

    /**
     * Null unless a "shortName" key was read; getShortName and matchesSearchString both check for
     * that.
     */
    private String shortName;
    public String getShortName() {
        return this.shortName != null ? this.shortName : this.fullName;
    }

    @SuppressWarnings("WeakerAccess")
    private String description = "";
    public String getDescription() {
        return this.description;
    }

    @SuppressWarnings("WeakerAccess")
    private String imageAssetID = null;
    public String getImageAssetID() {
        return this.imageAssetID;
    }
    public AssetModel getImageAsset() {
        return this.app.getAsset(this.imageAssetID);
    }

    @SuppressWarnings("WeakerAccess")
    private String locationID = "";
    public String getLocationID() {
        return this.locationID;
    }
    public LocationModel getLocation() {
        // Resolved through the app on every call, so the location is whatever the app holds for
        // locationID at that moment. getParentLocation, isSearchable, searchLocations,
        // getSocialMediaIDs and getMapInfoForMap all go through here.
        return this.app.getLocation(this.locationID);
    }

    @SuppressWarnings("WeakerAccess")
    private String[] locatorIDs = new String[0];
    public String[] getLocatorIDs() {
        return this.locatorIDs;
    }

    @SuppressWarnings("WeakerAccess")
    private String[] socialMediaIDs = new String[0];
    public String[] getSocialMediaIDs() {
        // Our own IDs combined with those of the parent location, or with the global IDs when
        // there is no location.

        HashSet<String> hashSet = new HashSet<>();
        // The set drops duplicates and does not keep order: own IDs ["a","b"] plus location IDs
        // ["b","c"] give a, b and c in unspecified order. The location's IDs and the global IDs
        // are never both added.
        hashSet.addAll(Arrays.asList(socialMediaIDs));
        LocationModel location = this.getLocation();
        if (location != null) {
            hashSet.addAll(Arrays.asList(location.getSocialMediaIDs()));
        } else {
            hashSet.addAll(Arrays.asList(this.app.getGlobalSocialMediaIDs()));
        }

        return hashSet.toArray(new String[]{});
    }

    /**
     * Looks only at this point's own IDs, so it can return false while getSocialMediaIDs returns
     * IDs from the location or from the global list.
     */
    public  Boolean hasSocialMedia() {
        return this.socialMediaIDs.length > 0;
    }

    /**
     * Asks the AppManager singleton on every call. This class does not override equals, so
     * membership depends on how that collection compares entries.
     */
    public Boolean isLiked() { return (AppManager.getInstance().getLikedPointsOfInterests().contains(this)); }

    @SuppressWarnings("WeakerAccess")
    private StyleModel style = null;
    public StyleModel getStyle() {
        return this.style;
    }

    @SuppressWarnings("WeakerAccess")
    private StyleModel pointsOfInterestItemStyle = null;
    public StyleModel getPointsOfInterestItemStyle() {
        return this.pointsOfInterestItemStyle;
    }

    @SuppressWarnings("WeakerAccess")
    private StyleModel footerStyle = null;
    public StyleModel getFooterStyle() {
        return this.footerStyle;
    }

    @SuppressWarnings("WeakerAccess")
    private StyleModel galleryStyle = null;
    public StyleModel getGalleryStyle() {
        return this.galleryStyle;
    }


    @SuppressWarnings("WeakerAccess")
    private StyleModel galleryFooterStyle = null;
    public StyleModel getGalleryFooterStyle() {
        return this.galleryFooterStyle;
    }

    @SuppressWarnings("WeakerAccess")
    private MapRegionModel[] mapRegions = new MapRegionModel[0];
    public MapRegionModel[] getMapRegions() {
        return this.mapRegions;
    }

    @SuppressWarnings("WeakerAccess")
    private GalleryItemModel[] gallery = new GalleryItemModel[0];
    public GalleryItemModel[] getGallery() {
        return this.gallery;
    }

    /**
     * Keeps only gallery items whose asset resolves through the app and reports itself as an
     * image, in gallery order. Items with no asset are dropped, and the result is empty, not null,
     * when nothing qualifies.
     */
    public GalleryItemModel[] getImageGallery() {
        ArrayList<GalleryItemModel> result =  new ArrayList<GalleryItemModel>();

        for(int i = 0; i < this.gallery.length; i++) {
            GalleryItemModel galleryItem = this.gallery[i];
            AssetModel galleryAsset = galleryItem.getImageAsset();
            if (galleryAsset != null && galleryAsset.isImage()) {
                result.add(galleryItem);
            }
        }
        
        return result.toArray(new GalleryItemModel[result.size()]);
    }

    @SuppressWarnings("WeakerAccess")
    private String pushText = null;
    public String getPushText() {
        // Falls back to the full name when no "pushText" key was read.
        return this.pushText != null ? this.pushText : this.fullName;
    }

    /**
     * Defaults to button when the JSON has no "galleryType" key.
     */
    private GalleryType galleryType = GalleryType.button;
    public GalleryType getGalleryType() {
        return this.galleryType;
    }


    private boolean isHighlight = false;
    public boolean isHighlight() {
        return this.isHighlight;
    }

    private boolean isAmenity = false;
    public boolean isAmenity() {
        return this.isAmenity;
    }


    //****************************************************************************

    public LocationModel getParentLocation() {
        return this.getLocation();
     }

     /**
      * A region counts once getCenterPoint returns non-null, which needs either an explicit center
      * or at least one shape; calling it may compute and store that region's center. Without such
      * a region, the result follows the parent location, and it is false when there is no parent.
      */
     public boolean isSearchable() {
         for (MapRegionModel mapInfo : this.mapRegions) {
             if (mapInfo.getCenterPoint() != null) {
                 return true;
             }
         }

         LocationModel myLocation = this.getParentLocation();
         if (myLocation != null && myLocation.isSearchable()) {
             return true;
         }

         return false;
     }

     /**
      * Returns at most one entry, the parent location, or an empty array when locationID resolves
      * to nothing.
      */
     public LocationModel[] searchLocations() {
        LocationModel myLocation = this.getParentLocation();
         if (myLocation != null) {
             LocationModel[] arr = new LocationModel[1];
             arr[0] = myLocation;
             return arr;
         }

         return new LocationModel[0];
     }


    @Override
    public ImageSource imageSource() {
        // For a point of interest only an asset image is possible: the text is always null here,
        // and a missing image ID gives type none.
        if (this.imageAssetID != null) {
            return new ImageSource(ImageSource.ImageType.asset, null, this.imageAssetID);
        }

        return new ImageSource(ImageSource.ImageType.none, null, null);
    }

    //****************************************************************************

    public boolean hasLocator(String locatorID) {
        // Uses an exact, case-sensitive comparison; locatorID must not be null because equals is
        // called on it.
        for (String otherLocatorID : this.locatorIDs) {
            if (locatorID.equals(otherLocatorID)) {
                return true;
            }
        }

        return false;
    }


    /**
     * The argument itself is not lowercased, so matching ignores case only when the caller passes
     * lowercase. For example, "Main Hall" becomes "main hall", which contains "hall" but not
     * "Hall". An empty string matches every name, since contains("") is true.
     */
    public boolean matchesSearchString(String string) {
        // naive substring check against the full and short names

        if (this.fullName.toLowerCase().contains(string)) {
            return true;
        }

        if (this.shortName != null && this.shortName.toLowerCase().contains(string)) {
            return true;
        }

        return false;
    }

    //****************************************************************************

    public MapRegionModel getMapInfoForMap(BuildingMapModel map) {
        // Holds the first region whose mapId equals the map's ID, or stays null.
        MapRegionModel mapInfo = null;

        boolean foundOtherMap = false;

        if (this.getMapRegions().length > 0) {
            for (MapRegionModel mapRegion : this.getMapRegions()) {
                if (mapRegion.getMapId().equals(map.getId())) {
                    mapInfo = mapRegion;
                    break;
                }
                // Set for each non-matching own region seen before a match. If no own region
                // matches, it ends true, so the location fallback below runs only when this point
                // has no map regions at all. For example, with own regions for maps "A" and "B", a
                // request for "C" returns null without consulting the location.
                foundOtherMap = true;
            }
        }

        // if the point of interest has no map regions of its own, fall back to the location's
        if (
            mapInfo == null
            && this.getLocation() != null
            && this.getLocation().getMapRegions().length > 0
            && !foundOtherMap
        ) {
            for (MapRegionModel mapRegion : this.getLocation().getMapRegions()) {
                if (mapRegion.getMapId().equals(map.getId())) {
                    mapInfo = mapRegion;
                    break;
                }
            }
        }

        // Null when no region for the map exists on this point or, in the fallback case, on its
        // location.
        return mapInfo;
    }

    //****************************************************************************
    //****************************************************************************
    //region|  JSONLoadable Methods

    public void setFieldFromJSON(String key, JSONObject object, JSONDataLoader loader) throws JSONException {
        // Missing keys leave the defaults, and unknown keys go to keyNotFound. Array keys such as
        // locatorIDs, mapInfo and gallery replace the previous array as a whole rather than
        // appending to it.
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

            case "description":
                this.description = object.getString(key);
                break;

            case "locationID":
                this.locationID = object.getString(key);
                break;

            case "locatorIDs":
                this.locatorIDs = loader.loadStringsFrom(object.getJSONArray(key));
                break;

            case "socialMediaIDs":
                this.socialMediaIDs = loader.loadStringsFrom(object.getJSONArray(key));
                break;

            case "image":
                this.imageAssetID = object.getString(key);
                break;

            case "style":
                this.style = loader.loadFromJSON(new StyleModel(this.app), object.getJSONObject(key));
                break;

            case "pointsOfInterestItemStyle":
                this.pointsOfInterestItemStyle = loader.loadFromJSON(new StyleModel(this.app), object.getJSONObject(key));
                break;

            case "footerStyle":
                this.footerStyle = loader.loadFromJSON(new StyleModel(this.app), object.getJSONObject(key));
                break;

            case "galleryStyle":
                this.galleryStyle = loader.loadFromJSON(new StyleModel(this.app), object.getJSONObject(key));
                break;

            case "galleryFooterStyle":
                this.galleryFooterStyle = loader.loadFromJSON(new StyleModel(this.app), object.getJSONObject(key));
                break;

            case "mapInfo":
                JSONArray mapRegionsJSON = object.getJSONArray(key);
                MapRegionModel[] mapInfo = new MapRegionModel[mapRegionsJSON.length()];
                for (int i = 0; i != mapRegionsJSON.length(); i++) {
                    // The JSON key "mapInfo" fills mapRegions. Each element is loaded by index
                    // from the array through the loader, and the array is assigned only after
                    // every element has loaded.
                    mapInfo[i] = loader.loadFromJSON(new MapRegionModel(), mapRegionsJSON, i);
                }
                this.mapRegions = mapInfo;
                break;

            case "gallery":
                JSONArray galleryItemsJSON = object.getJSONArray(key);
                GalleryItemModel[] galleryItems = new GalleryItemModel[galleryItemsJSON.length()];
                for (int i = 0; i != galleryItemsJSON.length(); i++) {
                    galleryItems[i] = loader.loadFromJSON(new GalleryItemModel(this.app), galleryItemsJSON, i);
                }
                this.gallery = galleryItems;
                break;

            case "pushText":
                this.pushText = object.getString(key);
                break;

            case "galleryType":
                // The value is lowercased before matching, so "Thumbnail" and "BUTTON" are
                // accepted. The plural "thumbnails" goes to cantConvertValue, and if that returns,
                // the current type stays.
                switch(object.getString(key).toLowerCase()) {
                    case "thumbnail":
                        this.galleryType = GalleryType.thumbnails;
                        break;

                    case "button":
                        this.galleryType = GalleryType.button;
                        break;

                    default:
                        loader.cantConvertValue(key, object);
                }
                break;

            case "isHighlight":
                this.isHighlight = object.getBoolean(key);
                break;

            case "isAmenity":
                this.isAmenity = object.getBoolean(key);
                break;

            default:
                loader.keyNotFound(key);
        }
    }

    //endregion
    //****************************************************************************
    //****************************************************************************
}
