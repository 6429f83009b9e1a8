/*
 * Holds a flagged value whose payload is always null; fromJson reads only the name and enabled
 * flag from the JSON, and writeFields is not overridden, so no value field is written.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node whose payload is null.
 */
public class NullNode extends FlaggedValue {

    NullNode(final String name, final boolean enabled, final AudienceFilter targeting, final Audience audience) {
        super(name, enabled, targeting, audience);
    }

    static NullNode fromJson(final JSONObject node, final AudienceFilter targeting, final Audience audience) throws JSONException {
        return new NullNode(readName(node), readEnabled(node), targeting, audience);
    }

    @Override
    public String getTypeName() {
        return keys[18];
    }

    @Override
    public Object getPayload() {
        return null;
    }
}
