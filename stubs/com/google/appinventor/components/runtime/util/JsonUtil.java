// Stand-in for App Inventor's runtime, which no registry serves: what this project calls, no more.
package com.google.appinventor.components.runtime.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Turns block values into JSON text and back, the way TinyDB stores them. */
public final class JsonUtil {

    private JsonUtil() {
    }

    /**
     * Parses JSON text: arrays come back as YailLists, objects as Maps
     * and null as null. An empty text gives "".
     */
    public static Object getObjectFromJson(String jsonString, boolean allowDictionaries)
            throws JSONException {
        // allowDictionaries is ignored in this stub and objects always become HashMaps; App
        // Inventor gives a YailDictionary when it is true and a list of key-value pairs when
        // false.
        if (jsonString == null || jsonString.isEmpty()) {
            return "";
        }
        return convert(new JSONTokener(jsonString).nextValue());
    }

    private static Object convert(Object value) throws JSONException {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            YailList list = new YailList();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.get(i)));
            }
            return list;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, convert(object.get(key)));
            }
            return map;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /** The JSON text of a value: text is quoted, lists become arrays, maps objects. */
    public static String getJsonRepresentation(Object value) throws JSONException {
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        return String.valueOf(JSONObject.wrap(value));
    }
}
