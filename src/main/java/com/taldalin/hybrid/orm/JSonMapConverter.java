/*
 * Recursively converts parsed org.json values into HashMap and ArrayList trees. toMap and toList
 * pass every element through toValue, which recurses into nested objects and arrays, so the result
 * holds no JSON container types.
 */
package com.taldalin.hybrid.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a JSON object into plain, mutable Java collections: objects become HashMaps, arrays
 * ArrayLists and JSON null becomes null.
 */
public class JSonMapConverter {

    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> itr = json.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            // Key order from the JSON is not kept, because the values go into a HashMap.
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            list.add(toValue(array.get(i)));
        }
        return list;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        else if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        else if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }
}
