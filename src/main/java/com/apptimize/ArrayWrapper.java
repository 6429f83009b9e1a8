/*
 * Holds a list of ArrayItem values and converts it to and from a JSON array whose elements are
 * themselves JSON arrays, one per item. fromJson and toJson are the two directions, and empty
 * gives a wrapper around a fresh mutable list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ArrayWrapper {
    private List<ArrayItem> items;

    private ArrayWrapper(List<ArrayItem> items) {
        this.items = items;
    }

    public static ArrayWrapper empty() {
        return new ArrayWrapper(new ArrayList<>());
    }

    /**
     * Each element must be a nested JSON array; otherwise getJSONArray throws JSONException, and
     * no wrapper is returned.
     */
    public static ArrayWrapper fromJson(JSONArray json) throws JSONException {
        int printCachedUnsignedURLCount = ConfigNode.count;
        List<ArrayItem> items = new ArrayList<>();
        int i = 0;
        while (i != json.length()) {
            items.add(ArrayItem.fromJson(json.getJSONArray(i)));
            i++;
            if (printCachedUnsignedURLCount != 0) {
                break;
            }
        }
        return new ArrayWrapper(items);
    }

    public JSONArray toJson() {
        int cu = ConfigNode.count;
        JSONArray result = new JSONArray();

        for (ArrayItem item: this.items) {
            result.put(item.toJson());
            if (cu != 0) break;
        }

        return result;
    }

    /**
     * Returns the internal list itself, so changes made by a caller alter this wrapper.
     */
    public List<ArrayItem> getItems() {
        return items;
    }
}
