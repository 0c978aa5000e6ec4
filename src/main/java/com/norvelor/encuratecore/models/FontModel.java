/*
 * Holds font settings loaded from JSON key by key through setFieldFromJSON, which reports unknown
 * keys to the loader. Every field starts unset: null for the text fields and NaN for the two
 * sizes, so a missing setting can be told apart from one given in the JSON.
 */
package com.norvelor.encuratecore.models;

import com.norvelor.encuratecore.JSONDataLoader;
import com.norvelor.encuratecore.JSONLoadable;

import org.json.JSONException;
import org.json.JSONObject;

public class FontModel implements JSONLoadable {

    // fields from the JSON data:

    private String family = null;
    public String getFamily() { return family; }

    private String weight = null;
    public String getWeight() { return weight; }

    private String slant = null;
    public String getSlant() { return slant; }

    private String width = null;
    public String getWidth() { return width; }

    /**
     * NaN marks an unset size. It must be checked with Double.isNaN, because NaN == NaN is false.
     */
    private double sizePoints = Double.NaN;
    public double getSizePoints() { return sizePoints; }

    private double sizeScale = Double.NaN;
    public double getSizeScale() { return sizeScale; }

    // JSON loading:

    @Override
    public void setFieldFromJSON(String key, JSONObject value, JSONDataLoader loader) throws JSONException {
        switch (key) {
        case "family":
            this.family = value.getString(key);
            break;
        case "weight":
            this.weight = value.getString(key);
            break;
        case "slant":
            this.slant = value.getString(key);
            break;
        case "width":
            this.width = value.getString(key);
            break;
        case "sizePoints":
            // optDouble yields NaN instead of throwing when the value is not a number, so a
            // malformed size reads the same as a missing one.
            this.sizePoints = value.optDouble(key);
            break;
        case "sizeScale":
            this.sizeScale = value.optDouble(key);
            break;
        default:
            loader.keyNotFound(key);
            break;
        }
    }
}
