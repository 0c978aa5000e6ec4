package com.norvelor.encuratecore;

import com.norvelor.encuratecore.logging.EventLogger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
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
 * Error Logging is handled by the JSONDataLoader as well, so no need to handle missing keys
 * etc.
 */
public class JSONDataLoader {

    private final EventLogger logger;
    /**
     * Stack of keys and indexes being loaded, used only to say where an error happened in logs.
     */
    private final ArrayList<String> path = new ArrayList<>();
    private final String file;

    public void loadObjectFromJSON(JSONLoadable object, JSONObject jsonObject) {
        // Each property is handled alone, so one bad field is logged and the rest still load.
        Iterator<String> iter = jsonObject.keys();
        while (iter.hasNext()) {
            String property = iter.next();
            try {
                path.add(property);
                object.setFieldFromJSON(property, jsonObject, this);
            } catch (JSONException e) {
                logger.appLoadError(file, getPathAsString(), e);
            } finally {
                // Popped in finally so the path stays balanced whether or not the field threw.
                path.remove(path.size()-1);
            }
        }
    }

    public <T extends JSONLoadable> T loadFromJSON(T object, JSONObject jsonObject) {
        loadObjectFromJSON(object, jsonObject);
        return object;
    }

    /**
     * Returns null when the index is missing or not an object; the error is logged, not thrown.
     */
    public <T extends JSONLoadable> T loadFromJSON(T object, JSONArray jsonArray, int index) {
        T result = null;
        try {
            path.add(Integer.toString(index));
            JSONObject jsonObject = jsonArray.getJSONObject(index);
            loadObjectFromJSON(object, jsonObject);
            result = object;
        } catch (JSONException e) {
            logger.appLoadError(file, getPathAsString(), e);
        } finally {
            path.remove(path.size()-1);
        }
        return result;
    }

    public String[] loadStringsFrom(JSONArray array) throws JSONException {
        String[] result = new String[array.length()];
        // Any non-string element throws, so the caller gets no partial array.
        for (int i = 0; i != array.length(); i++) {
            result[i] = array.getString(i);
        }
        return result;
    }

    /**
     * The key is not logged; only the current path, which already ends with the property being
     * set.
     */
    public void keyNotFound(String key) {
        logger.appLoadError(file, getPathAsString());
    }

    public void cantConvertValue(String key, JSONObject jsonObject) {
        String value = jsonObject.optString(key);
        logger.appLoadError(file, getPathAsString(), value);
    }

    /**
     * Joins entries with "/"; for example ["events", "2", "title"] gives "events/2/title".
     */
    private String getPathAsString() {
        String pathAsString = "";
        for (String s : path) {
            if (pathAsString.isEmpty()) {
                pathAsString = s;
            } else {
                pathAsString = pathAsString + "/" + s;
            }
        }
        return pathAsString;
    }

    public JSONDataLoader(String file, EventLogger logger) {
        this.logger = logger;
        this.file = file;
    }

    /**
     * Reads a resource named after the class, such as "/Foo.json" for class Foo. A missing file
     * gives a null stream and a NullPointerException, and a single read may not fill the buffer.
     */
    public static JSONObject loadTestClassData(Class testClass) throws Exception {
        InputStream inStream = testClass.getResourceAsStream("/" + testClass.getSimpleName() + ".json");
        byte[] dataAsBytes = new byte[inStream.available()];
        inStream.read(dataAsBytes);
        inStream.close();

        return new JSONObject(new String(dataAsBytes, "UTF-8"));
    }
}
