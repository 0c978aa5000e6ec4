/*
 * Represents one answer choice of a survey question, filled from JSON through setFieldFromJSON
 * with a sort position, display text and stored value. Keys other than those three are reported to
 * the loader.
 */
package com.norvelor.encuratecore.models;

import com.norvelor.encuratecore.JSONDataLoader;
import com.norvelor.encuratecore.JSONLoadable;

import org.json.JSONException;
import org.json.JSONObject;

public class SurveyOption implements JSONLoadable {

    // Constructor
    public SurveyOption(AppModel app){
        this.app = app;
    }

    // Getters
    public int getSortIndex() { return sortIndex; }
    public String getText() {
        return text;
    }
    public String getValue() {
        return value;
    }

    // JSONLoadable
    @Override
    public void setFieldFromJSON(String key, JSONObject json, JSONDataLoader loader) throws JSONException {
        switch (key){
            case "sortIndex":
                sortIndex = json.getInt(key);
                break;
            case "text":
                text = json.getString(key);
                break;
            case "value":
                value = json.getString(key);
                break;
            default:
                loader.keyNotFound(key);
        }
    }

    // App pointer
    private final AppModel app;

    // Values
    private int sortIndex = 0;
    private String text = "";
    private String value = "";
}
