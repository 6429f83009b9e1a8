package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * One row of an {@link ArrayWrapper}: a list of plain values read from a JSON array.
 */
class ArrayItem {

    private final List<Object> values;

    private ArrayItem(List<Object> values) {
        this.values = Collections.unmodifiableList(values);
    }

    static ArrayItem fromJson(JSONArray json) {
        return new ArrayItem(JsonUtil.toList(json));
    }

    JSONArray toJson() {
        return new JSONArray(values);
    }

    List<Object> getValues() {
        return values;
    }
}
