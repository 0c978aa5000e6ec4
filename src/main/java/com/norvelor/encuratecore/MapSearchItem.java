/*
 * Declares what an item must supply to take part in map search: an id, names, an image, a parent
 * location, the locations it is searched under, and flags.
 */
package com.norvelor.encuratecore;

import com.norvelor.encuratecore.models.AssetModel;
import com.norvelor.encuratecore.models.LocationModel;

public interface MapSearchItem {
    String getId();
    ImageSource imageSource();
    String getImageAssetID();
    String getShortName();
    String getFullName();
    LocationModel getParentLocation();
    LocationModel[] searchLocations();
    AssetModel getImageAsset();
    boolean isSearchable();
    boolean isHighlight();
    boolean isAmenity();
}
