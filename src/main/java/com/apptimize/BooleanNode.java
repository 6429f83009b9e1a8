/*
 * Holds a named, flagged boolean, read from and written back to the "value" key after the base
 * fields.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node whose payload is a boolean.
 */
public class BooleanNode extends FlaggedValue {

    private static final String VALUE_KEY = "value";

    private final boolean value;

    BooleanNode(final String name, final boolean value, final boolean enabled, final AudienceFilter targeting, final Audience audience) {
        super(name, enabled, targeting, audience);
        this.value = value;
    }

    static BooleanNode fromJson(final JSONObject node, final AudienceFilter targeting, final Audience audience) throws JSONException {
        // getBoolean throws JSONException when "value" is missing or not a boolean; org.json also
        // accepts the strings "true" and "false".
        return new BooleanNode(readName(node), node.getBoolean(VALUE_KEY), readEnabled(node), targeting, audience);
    }

    @Override
    public String getTypeName() {
        // This is the same keys entry that ApptimizeVar uses as BOOLEAN_TYPE, so boolean variables
        // and these nodes share one type name.
        return keys[11];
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
