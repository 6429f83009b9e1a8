package com.apptimize;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between org.json values and plain Java maps, lists and values.
 */
final class JsonUtil {

    private JsonUtil() {
    }

    /**
     * Turns a JSON value into a plain Java value: objects become maps, arrays lists, JSON null null.
     */
    static Object parseValue(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        return value;
    }

    /**
     * Copies a JSON object into a map, nested objects and arrays included. The caller names the map's types.
     */
    @SuppressWarnings("unchecked")
    static <K, V> Map<K, V> toMap(JSONObject json) {
        Map<Object, Object> map = new HashMap<Object, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, parseValue(json.opt(key)));
        }
        return (Map<K, V>) map;
    }

    /**
     * Copies a JSON array into a list, nested objects and arrays included.
     */
    static List<Object> toList(JSONArray json) {
        List<Object> list = new ArrayList<Object>(json.length());
        for (int i = 0; i < json.length(); i++) {
            list.add(parseValue(json.opt(i)));
        }
        return list;
    }

    /**
     * Builds a JSON object from a map; keys are turned into strings, nested maps and lists are converted.
     */
    static JSONObject toJsonObject(Map<?, ?> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
        }
        return json;
    }

    /**
     * Same as {@link #toJsonObject(Map)}.
     */
    static JSONObject fromMap(Map<?, ?> map) throws JSONException {
        return toJsonObject(map);
    }

    /**
     * Builds a JSON array from a collection, nested maps and lists converted.
     */
    static JSONArray toJsonArray(Collection<?> list) throws JSONException {
        JSONArray json = new JSONArray();
        for (Object value : list) {
            json.put(toJsonValue(value));
        }
        return json;
    }

    private static Object toJsonValue(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Map) {
            return toJsonObject((Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            return toJsonArray((Collection<?>) value);
        }
        if (value.getClass().isArray()) {
            List<Object> items = new ArrayList<Object>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
            return toJsonArray(items);
        }
        return value;
    }

    /**
     * Compares a value read from the app with one from JSON: numbers by value, text by its characters,
     * JSON null as null, lists and maps element by element.
     */
    static boolean valuesEqual(Object a, Object b) {
        if (a == JSONObject.NULL) {
            a = null;
        }
        if (b == JSONObject.NULL) {
            b = null;
        }
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            Number x = (Number) a;
            Number y = (Number) b;
            if (isIntegral(x) && isIntegral(y)) {
                return x.longValue() == y.longValue();
            }
            return Double.compare(x.doubleValue(), y.doubleValue()) == 0;
        }
        if (a instanceof CharSequence && b instanceof CharSequence) {
            return a.toString().equals(b.toString());
        }
        if (a instanceof JSONObject || a instanceof JSONArray) {
            a = parseValue(a);
        }
        if (b instanceof JSONObject || b instanceof JSONArray) {
            b = parseValue(b);
        }
        if (a instanceof List && b instanceof List) {
            List<?> x = (List<?>) a;
            List<?> y = (List<?>) b;
            if (x.size() != y.size()) {
                return false;
            }
            for (int i = 0; i < x.size(); i++) {
                if (!valuesEqual(x.get(i), y.get(i))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof Map && b instanceof Map) {
            Map<?, ?> x = (Map<?, ?>) a;
            Map<?, ?> y = (Map<?, ?>) b;
            if (x.size() != y.size()) {
                return false;
            }
            for (Map.Entry<?, ?> entry : x.entrySet()) {
                if (!y.containsKey(entry.getKey()) || !valuesEqual(entry.getValue(), y.get(entry.getKey()))) {
                    return false;
                }
            }
            return true;
        }
        return a.equals(b);
    }

    private static boolean isIntegral(Number n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }
}
