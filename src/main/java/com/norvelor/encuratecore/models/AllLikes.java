/*
 * Singleton map-search entry that stands for every point of interest the user has liked.
 * getPointsOfInterest copies AppManager's liked collection into an array, and searchLocations runs
 * over that array, keeping each non-null location once in an ArraySet. Its identity methods return
 * fixed strings, and it has no image asset or parent location.
 */
package com.norvelor.encuratecore.models;

import androidx.collection.ArraySet;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.ImageSource;
import com.norvelor.encuratecore.MapSearchItem;

import java.util.Set;

/**
 * A singleton pseudo map item used for searching all liked locations.
 *
 */

public class AllLikes implements MapSearchItem {
    /**
     * Created eagerly when the class loads; getInstance always returns this object.
     */
    private static final AllLikes instance = new AllLikes();
    /**
     * Icon shown for this entry, given as a font glyph rather than an asset.
     */
    private final ImageSource allLikesImageSource = new ImageSource(ImageSource.ImageType.fontAwesome, "&#xf004;", null);

    public static AllLikes getInstance() {
        return instance;
    }

    @Override
    public LocationModel[] searchLocations() {
        Set<LocationModel> locations = new ArraySet<>();

        // Goes through getInstance, which is this same object; liked points without a location are
        // skipped, and two liked points at one location add it once.
        for (PointOfInterestModel pointOfInterest : AllLikes.getInstance().getPointsOfInterest()) {
            if (pointOfInterest.getLocation() != null) {
                locations.add(pointOfInterest.getLocation());
            }
        }

        return locations.toArray(new LocationModel[locations.size()]);
    }

    @Override
    public ImageSource imageSource() {
        return allLikesImageSource;
    }

    /**
     * @return a set of all PointOfInterests that are currently liked.
     */
    public PointOfInterestModel[] getPointsOfInterest() {
        // The array is sized from the collection, so toArray fills it; if the collection's size
        // differs by the second call, toArray returns a new array instead.
        PointOfInterestModel[] likes = new PointOfInterestModel[AppManager.getInstance().getLikedPointsOfInterests().size()];
        return AppManager.getInstance().getLikedPointsOfInterests().toArray(likes);
    }


    // MapSearchItem implementation methods.

    @Override
    public String getId() {
        // The id and the full name are the same fixed string.
        return "All Likes";
    }

    @Override
    public String getShortName() {
        return "All";
    }

    @Override
    public String getFullName() {
        return "All Likes";
    }

    @Override
    public String getImageAssetID() {
        return null;
    }

    @Override
    public AssetModel getImageAsset() {
        return null;
    }

    @Override
    public boolean isHighlight() {
        return false;
    }

    @Override
    public boolean isAmenity() {
        return false;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public LocationModel getParentLocation() {
        return null;
    }
}
