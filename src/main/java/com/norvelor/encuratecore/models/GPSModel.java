/*
 * Holds one GPS area for its owning LocatorModel, made of a centre point and a radius. The values
 * are loaded from JSON key by key through setFieldFromJSON, which reports unknown keys to the
 * loader.
 */
package com.norvelor.encuratecore.models;

import com.norvelor.encuratecore.JSONDataLoader;
import com.norvelor.encuratecore.JSONLoadable;

import org.json.JSONException;
import org.json.JSONObject;

public class GPSModel implements JSONLoadable {
    private final LocatorModel locator;

    public GPSModel(LocatorModel locator) {
        this.locator = locator;
    }

    public LocatorModel getLocator() { return locator; }

    // fields from the JSON data:

    private double latitude = 0;
    public double getLatitude() { return latitude; }

    private double longitude = 0;
    public double getLongitude() { return longitude; }

    /**
     * Keeps 10 when the JSON has no radius key, while latitude and longitude default to 0.
     */
    private double radius = 10;
    public double getRadius() { return radius; }


    // JSON loading:

    @Override
    public void setFieldFromJSON(String key, JSONObject value, JSONDataLoader loader) throws JSONException {
        switch (key) {
        case "latitude":
            // getDouble throws JSONException for a value that cannot be read as a number, which
            // stops the loading of this object.
            this.latitude = value.getDouble(key);
            break;
        case "longitude":
            this.longitude = value.getDouble(key);
            break;
        case "radius":
            this.radius = value.getDouble(key);
            break;
        default:
            loader.keyNotFound(key);
            break;
        }
    }
}
