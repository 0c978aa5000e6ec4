package com.norvelor.encuratecore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is part of a system of classes/ interfaces to help load JSON in a flexable way,
 * allowing parsing from a JSON object to a Java object with minimal code overhead.
 *
 * To load data in from JSON, the object needs to implement the JSONLoadable interface.
 *
 * Then when loading in the JSON data, the JSONDataLoader object can be used to load the JSON.
 * The most common ways this is used would be as follows
 *
 * JSONObject jsonData = JSONDataLoader.loadTestClassData(this.getClass());
 * ObjectToLoad loadedData = (new JSONDataLoader(fileName, logger)).loadFromJSON(
 *                              new ObjectToLoad(), jsonData.getJSONArray(
 *                              "jsonPropertySpecifyingArray"), indexOfObject);
 *
 * This is used to load most objects, assuming they are formatted in a JSONArray, at the top
 * level. The fileName is used when logging errors. Remember getJSONArray also throws an
 * exception, catch that as well.
 *
 * If there is a single object at the top level, JSONDataLoader can still be used with the
 * following alteration
 *
 * ObjectToLoad loadedData = (new JSONDataLoader(fileName, logger)).loadFromJSON(
 *                              new ObjectToLoad(), jsonData);
 *
 * This will then attempt to load in all of the properties on the object.
 *
 */
public interface JSONLoadable {

    /**
     * Called once per key in the object. Implementations should ignore or report unknown names,
     * and call keyNotFound or cantConvertValue on the loader so the error is logged with the
     * current path. A thrown JSONException is also logged, and loading goes on with the next key.
     */
    void setFieldFromJSON(String fieldName, JSONObject jsonData, JSONDataLoader jsonDataLoader)
            throws JSONException;
}
