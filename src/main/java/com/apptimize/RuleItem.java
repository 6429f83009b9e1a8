package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of a {@link RuleSet}: a key and its JSON value, stored inline in the rule set's own object.
 */
class RuleItem {

    private final String key;
    private final Object value;

    /**
     * @param value a JSON value as org.json gives it (JSONObject.NULL for null)
     */
    RuleItem(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    String getKey() {
        return key;
    }

    Object getValue() {
        return value;
    }

    /**
     * Writes this item into the rule set's object.
     */
    void writeJson(JSONObject obj) throws JSONException {
        obj.put(key, value == null ? JSONObject.NULL : value);
    }
}
