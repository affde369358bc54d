/*
 * Wraps fastjson parsing and lookups so callers can walk an untyped parsed tree. parse() gives a
 * JSONObject, a JSONArray or a plain value. Each getter takes that Object and checks its type
 * before reading, so a chain such as getString(getObject(root, "data"), "name", "") ends in the
 * default rather than a cast error when the data has another shape.
 */
package com.bralalin.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Null-safe reads of fastjson values. A missing value, or a container that is not a JSON object
 * (or array, for an index), gives null or the default.
 */
public class JsonUtils {

    /**
     * Malformed text gives null, the same as a null argument, so callers cannot tell the two
     * apart.
     */
    public static Object parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            return JSON.parse(text);
        } catch (Exception e) {
            return null;
        }
    }

    public static Object getObject(Object json, String key) {
        return json instanceof JSONObject ? ((JSONObject) json).get(key) : null;
    }

    public static Object getObject(Object json, int index) {
        // An out-of-range index, negative ones included, gives null instead of the list's
        // exception.
        if (json instanceof JSONArray && index >= 0 && index < ((JSONArray) json).size()) {
            return ((JSONArray) json).get(index);
        }
        return null;
    }

    public static int length(Object json) {
        if (json instanceof JSONArray) {
            return ((JSONArray) json).size();
        }
        // Counts the entries of an object or the elements of an array; any other value counts 0.
        return json instanceof JSONObject ? ((JSONObject) json).size() : 0;
    }

    public static String getString(Object json, String key, String defaultValue) {
        Object value = getObject(json, key);
        // Non-string values come back as their toString, e.g. the number 5 gives "5" and a nested
        // object gives its JSON text.
        return value == null ? defaultValue : value.toString();
    }

    public static int getInteger(Object json, String key, int defaultValue) {
        // Any exception from the conversion gives the default, as a missing key or a non-object
        // container does.
        try {
            Integer value = json instanceof JSONObject ? ((JSONObject) json).getInteger(key) : null;
            return value == null ? defaultValue : value;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long getLong(Object json, String key, long defaultValue) {
        try {
            Long value = json instanceof JSONObject ? ((JSONObject) json).getLong(key) : null;
            return value == null ? defaultValue : value;
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
