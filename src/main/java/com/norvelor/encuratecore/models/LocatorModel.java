/*
 * Holds one locator read from JSON: its ID, optional Eddystone and GPS sub-models, and a fallback
 * signal strength. The sub-models are created with this locator as their owner and filled by the
 * loader from nested objects. Each stays null unless its key was present.
 */
package com.norvelor.encuratecore.models;

import com.norvelor.encuratecore.JSONDataLoader;
import com.norvelor.encuratecore.JSONLoadable;

import org.json.JSONException;
import org.json.JSONObject;

public class LocatorModel implements JSONLoadable {
    private final AppModel app;

    public LocatorModel(AppModel app) {
        this.app = app;
    }

    //****************************************************************************

    private String id = "";
    public String getId() {
        return this.id;
    }

    private EddystoneModel eddystone = null;
    public EddystoneModel getEddystone() {
        return this.eddystone;
    }

    private GPSModel gps = null;
    public GPSModel getGPS() {
        return this.gps;
    }

    /**
     * Integer.MIN_VALUE marks that no "rssi" key was read; any value read from JSON replaces it.
     */
    private int fallbackRssi = Integer.MIN_VALUE;
    public int getFallbackRssi() {
        return this.fallbackRssi;
    }

    //****************************************************************************
    //****************************************************************************
    //region|  JSONLoadable Methods

    public void setFieldFromJSON(String key, JSONObject object, JSONDataLoader loader) throws JSONException {
        switch (key) {
            // The ID comes from the key "locatorID", not "id".
            case "locatorID":
                this.id = object.getString(key);
                break;

            case "eddystone":
                // The new sub-model is given this locator so it can refer back to its owner; the
                // loader's return value is what gets stored.
                this.eddystone = loader.loadFromJSON(new EddystoneModel(this), object.getJSONObject(key));
                break;

            case "gps":
                this.gps = loader.loadFromJSON(new GPSModel(this), object.getJSONObject(key));
                break;

            case "rssi":
                this.fallbackRssi = object.getInt(key);
                break;

            default:
                loader.keyNotFound(key);

        }
    }

    //endregion
    //****************************************************************************
    //****************************************************************************
}
