/*
 * Read-only map from strings to values, built from a JSON object or a plain map. It converts to
 * and from JSON and counts matches against another map. The JSON constructor parses and sanitizes
 * values before wrapping the map read-only. The Map constructor copies its input first, so later
 * changes to the caller's map are not seen here.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyMap implements Serializable {
    private final Map<String, Object> properties;

    public PropertyMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Iterator<String> iterator = json.keys(); iterator.hasNext();) {
            String key = iterator.next();
            // Null keys are skipped.
            if (key != null) {
                map.put(key, JsonUtil.parseValue(json.get(key)));
            }
        }

        // Sanitizing runs while the map is still mutable, before it is wrapped.
        MapUtils.sanitize(map);

        properties = Collections.unmodifiableMap(map);
    }

    public PropertyMap(Map<String, Object> properties) {
        this.properties = Collections.unmodifiableMap(new HashMap<String, Object>(properties));
    }

    public JSONObject toJson() {
        return new JSONObject(properties);
    }

    /**
     * Returns the number of this map's keys whose values equal the other side, or -1 at the first
     * mismatch. A key missing from other is looked up through the resolver instead. Example: this
     * {a:1, b:2}, other {a:1}, and the resolver gives 2 for b, so the result is 2; if the resolver
     * gave 3, the result would be -1. An empty map returns 0.
     */
    public int countMatches(PropertyMap other, ValueResolver resolver) {
        int total = 0;
        for (String key : properties.keySet()) {
            Object value = other.properties.containsKey(key) ? other.properties.get(key) : resolver.resolve(key);
            if (Objects.equals(properties.get(key), value)) {
                ++total;
            } else {
                return -1;
            }
        }
        return total;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PropertyMap)) {
            return false;
        }
        PropertyMap otherMap = (PropertyMap)other;
        // Equality compares the contents of both maps, not their identity.
        return properties.equals(otherMap.properties);
    }

    /**
     * Any element that is not a JSON object makes getJSONObject throw JSONException, which aborts
     * the whole list.
     */
    public static List<PropertyMap> fromJsonArray(JSONArray array) throws JSONException {
        List<PropertyMap> list = new ArrayList<PropertyMap>();
        for (int n = 0; n < array.length(); ++n) {
            list.add(new PropertyMap(array.getJSONObject(n)));
        }
        return list;
    }

    public static JSONArray toJsonArray(List<PropertyMap> list) {
        JSONArray array = new JSONArray();
        for (PropertyMap p : list) {
            array.put(p.toJson());
        }
        return array;
    }
}
