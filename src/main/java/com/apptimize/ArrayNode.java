/*
 * Holds a named, flagged value whose payload is a list of rows read from the JSON array under
 * "value". It writes the rows back under the same key, after the base fields.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node whose payload is an array of arrays (rows of values).
 */
public class ArrayNode extends FlaggedValue {

    private static final String VALUE_KEY = "value";

    private final ArrayWrapper rows;

    ArrayNode(final String name, final ArrayWrapper rows, final boolean enabled, final AudienceFilter targeting, final Audience audience) {
        super(name, enabled, targeting, audience);
        this.rows = rows;
    }

    static ArrayNode fromJson(final JSONObject node, final AudienceFilter targeting, final Audience audience) throws JSONException {
        // getJSONArray throws JSONException when "value" is missing or is not an array; the name
        // and enabled flag come from the base readers.
        return new ArrayNode(readName(node), ArrayWrapper.fromJson(node.getJSONArray(VALUE_KEY)), readEnabled(node), targeting, audience);
    }

    @Override
    public String getTypeName() {
        return keys[15];
    }

    /**
     * The rows, each a list of values.
     */
    @Override
    public Object getPayload() {
        // Each row list is already unmodifiable (ArrayItem wraps it), and the outer list is
        // wrapped too, so neither level can be changed through the payload.
        List<List<Object>> out = new ArrayList<List<Object>>();
        for (ArrayItem item : rows.getItems()) {
            out.add(item.getValues());
        }
        return Collections.unmodifiableList(out);
    }

    @Override
    protected void writeFields(final JSONObject ret) throws JSONException {
        // Base fields go first, then the rows under "value".
        super.writeFields(ret);
        ret.put(VALUE_KEY, rows.toJson());
    }
}
