/*
 * Singleton map-search entry that stands for every location in the tours AppManager marks as
 * active. Each query reads the active-tour set afresh, walks every stop of each tour, and gathers
 * points of interest or their locations into an ArraySet so an entry shared by several tours
 * appears once. hasLocator walks the same stops but returns as soon as one point of interest has a
 * locator id. Its identity methods return fixed strings, and it has no image asset or parent
 * location.
 */
package com.norvelor.encuratecore.models;

import androidx.collection.ArraySet;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.ImageSource;
import com.norvelor.encuratecore.MapSearchItem;

import java.util.ArrayList;
import java.util.Set;

/**
 * A singleton pseudo map item used for searching all locations for selected (active) tours
 *
 */

public class ActiveTours implements MapSearchItem {
    /**
     * Created eagerly when the class loads; getInstance always returns this object.
     */
    private static final ActiveTours instance = new ActiveTours();
    /**
     * Icon shown for this entry, given as a font glyph rather than an asset.
     */
    private final ImageSource activeToursImageSource = new ImageSource(ImageSource.ImageType.fontAwesome, "&#xf277;", null);

    public static ActiveTours getInstance() {
        return instance;
    }

    @Override
    public LocationModel[] searchLocations() {
        // The set drops duplicates by equals, so two tours sharing a stop's location yield that
        // location once.
        Set<LocationModel> locations = new ArraySet<>();
        Set<TourModel> tours = AppManager.getInstance().getActiveTours();

        for (TourModel tour : tours) {
            TourStopModel[] stops = tour.getStops();
            for (TourStopModel stop : stops) {
                // Stops without a point of interest, or whose point has no location, are skipped.
                if (stop.getPointOfInterest() != null && stop.getPointOfInterest().getLocation() != null) {
                    locations.add(stop.getPointOfInterest().getLocation());
                }
            }
        }

        return locations.toArray(new LocationModel[locations.size()]);
    }

    @Override
    public ImageSource imageSource() {
        return activeToursImageSource;
    }

    /**
     * @return a set of all PointOfInterests that are included in active tours
     */
    public PointOfInterestModel[] getPointsOfInterest() {
        Set<PointOfInterestModel> pointsOfInterest = new ArraySet<>();
        Set<TourModel> activeTours = AppManager.getInstance().getActiveTours();
        for (TourModel tour : activeTours) {
            TourStopModel[] stops = tour.getStops();
            for (TourStopModel stop : stops) {
                if (stop.getPointOfInterest() != null) {
                    pointsOfInterest.add(stop.getPointOfInterest());
                }
            }
        }
        return pointsOfInterest.toArray(new PointOfInterestModel[pointsOfInterest.size()]);
    }
    /**
     * Returns true at the first stop whose point of interest has at least one locator id, and
     * false when no active tour has such a stop.
     */
    public Boolean hasLocator(){
        Set<TourModel> activeTours = AppManager.getInstance().getActiveTours();
        for (TourModel tour : activeTours) {
            TourStopModel[] stops = tour.getStops();
            for (TourStopModel stop : stops) {
                if (stop.getPointOfInterest() != null && stop.getPointOfInterest().getLocatorIDs().length > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    // MapSearchItem implementation methods.

    @Override
    public String getId() {
        // The id and the full name are the same fixed string.
        return "All Active Tours";
    }

    @Override
    public String getShortName() {
        return "All";
    }

    @Override
    public String getFullName() {
        return "All Active Tours";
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
