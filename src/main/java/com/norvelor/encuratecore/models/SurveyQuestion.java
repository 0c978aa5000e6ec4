/*
 * Represents one survey question loaded from JSON: its ID, sort position, prompt text, answer mode
 * and list of SurveyOption choices. setFieldFromJSON parses each key and builds every option
 * through the same loader and app, so options are filled the same way as the question itself.
 */
package com.norvelor.encuratecore.models;

import com.norvelor.encuratecore.JSONDataLoader;
import com.norvelor.encuratecore.JSONLoadable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyQuestion implements JSONLoadable {
    // Types of supported surveys
    public enum SurveyTypes {
        select,
        multi,
        input
    }

    // Constructor
    public SurveyQuestion(AppModel app){
        this.app = app;
    }

    // JSONLoadable
    @Override
    public void setFieldFromJSON(String key, JSONObject json, JSONDataLoader loader) throws JSONException {
        switch (key){
            case "id":
                id = json.getString(key);
                break;
            case "sortIndex":
                sortIndex = json.getInt(key);
                break;
            case "question":
                question = json.getString(key);
                break;
            case "inputType":
                // Matching ignores case, so "Select" and "SELECT" both map to select. An
                // unrecognized value is reported through cantConvertValue, and inputType keeps its
                // earlier value (select by default).
                String val = json.getString(key).toLowerCase();
                switch (val){
                    case "select":
                        inputType = SurveyTypes.select;
                        break;
                    case "multi":
                        inputType = SurveyTypes.multi;
                        break;
                    case "input":
                        inputType = SurveyTypes.input;
                        break;
                    default:
                        loader.cantConvertValue(key, json);
                }
                break;
            case "options":
                JSONArray options = json.getJSONArray(key);
                // The array is sized to the JSON array. Entries that are not objects leave null
                // slots, so getOptions can contain nulls.
                SurveyOption[] optionStore = new SurveyOption[options.length()];
                for(int i = 0; i <= options.length(); i++){
                    JSONObject optionJSON = options.optJSONObject(i);
                    if (optionJSON != null){
                        optionStore[i] = loader.loadFromJSON(new SurveyOption(app), optionJSON);
                    }
                }
                this.options = optionStore;
                break;
            default:
                loader.keyNotFound(key);
        }
    }

    // Getters
    public String getId() { return id; }
    public int getSortIndex() { return sortIndex; }
    public String getQuestion() { return question; }
    public SurveyTypes getInputType() { return inputType; }
    public SurveyOption[] getOptions() { return options; }
    /**
     * There is no range check, so an index outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public SurveyOption getOption(int index) { return options[index]; }

    // App pointer
    private final AppModel app;

    // Values
    private String id = "";
    private int sortIndex = 0;
    /**
     * Unlike the other strings, the prompt stays null until the JSON supplies it.
     */
    private String question = null;
    private SurveyTypes inputType = SurveyTypes.select;
    private SurveyOption[] options = new SurveyOption[]{};
}
