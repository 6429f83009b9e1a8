/*
 * Holds a map payload read from the JSON value object; JsonUtil converts the object to a map on
 * read and back to a JSONObject in writeFields, so parsing and writing use the same field.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node whose payload is a map of string keys to values.
 */
public class ObjectNode extends FlaggedValue {

    private static final String VALUE_KEY = "value";

    private final Map<String, Object> values;

    ObjectNode(final String name, final Map<String, Object> values, final boolean enabled, final AudienceFilter targeting, final Audience audience) {
        super(name, enabled, targeting, audience);
        // The unmodifiable wrapper stops callers of getPayload from changing the map, but it is a
        // view, so later changes to the map passed in still show through.
        this.values = Collections.unmodifiableMap(values);
    }

    static ObjectNode fromJson(final JSONObject node, final AudienceFilter targeting, final Audience audience) throws JSONException {
        Map<String, Object> values = JsonUtil.toMap(node.getJSONObject(VALUE_KEY));
        return new ObjectNode(readName(node), values, readEnabled(node), targeting, audience);
    }

    @Override
    public String getTypeName() {
        return keys[13];
    }

    @Override
    public Object getPayload() {
        return values;
    }

    @Override
    protected void writeFields(final JSONObject ret) throws JSONException {
        super.writeFields(ret);
        ret.put(VALUE_KEY, JsonUtil.toJsonObject(values));
    }
}
