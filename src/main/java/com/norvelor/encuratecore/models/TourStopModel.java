/*
 * Represents one tour stop, which stores only a POI ID and resolves the point of interest through
 * the AppModel on every call. It is built either from a JSON object whose poi key holds the ID, or
 * directly from an ID string.
 */
package com.norvelor.encuratecore.models;

import com.norvelor.encuratecore.JSONDataLoader;
import com.norvelor.encuratecore.JSONLoadable;

import org.json.JSONException;
import org.json.JSONObject;

public class TourStopModel implements JSONLoadable {
    public TourStopModel(AppModel app)
    {
        this.app = app;
    }

    /// Constructor for a stop given only by its POI ID
    public TourStopModel(AppModel app, String poiId)
    {
        this.app = app;
        poiID = poiId;
    }

    public String getPoiID() {return poiID; }

    public PointOfInterestModel getPointOfInterest() {
        return app.getPointOfInterest(poiID);
    }

    /**
     * False when the ID does not resolve to a POI, so a stop with an unknown ID never matches any
     * locator.
     */
    public boolean hasLocator(String locatorID)
    {
        PointOfInterestModel poi = getPointOfInterest();
        return poi != null && poi.hasLocator(locatorID);
    }

    @Override
    public void setFieldFromJSON(String key, JSONObject json, JSONDataLoader loader) throws JSONException {
        switch (key){
            case "poi" :
                poiID = json.getString(key);
                break;
            default:
                loader.keyNotFound(key);
                break;
        }
    }

    private String poiID = "";

    private final AppModel app;
}
