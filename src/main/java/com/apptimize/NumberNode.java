/*
 * Holds a numeric flagged value read from the JSON value field; the Number is kept as given rather
 * than converted, and writeFields adds the same field after the base fields, so a written node can
 * be parsed again.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node whose payload is a number, kept as the JSON gave it (integer or floating point).
 */
public class NumberNode extends FlaggedValue {

    private static final String VALUE_KEY = "value";

    private final Number value;

    NumberNode(final String name, final Number value, final boolean enabled, final AudienceFilter targeting, final Audience audience) {
        super(name, enabled, targeting, audience);
        this.value = value;
    }

    static NumberNode fromJson(final JSONObject node, final AudienceFilter targeting, final Audience audience) throws JSONException {
        Object value = node.get(VALUE_KEY);
        // A missing key already throws from get; a string such as "5", a boolean, or JSON null
        // (JSONObject.NULL) is not a Number and throws here.
        if (!(value instanceof Number)) {
            throw new JSONException("not a number: " + value);
        }
        return new NumberNode(readName(node), (Number) value, readEnabled(node), targeting, audience);
    }

    @Override
    public String getTypeName() {
        return keys[7];
    }

    @Override
    public Object getPayload() {
        return value;
    }

    @Override
    protected void writeFields(final JSONObject ret) throws JSONException {
        super.writeFields(ret);
        ret.put(VALUE_KEY, value);
    }
}
