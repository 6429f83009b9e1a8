package com.apptimize;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node of a type this SDK does not know, or one that could not be read: it keeps the raw JSON and gives it
 * back unchanged when written. It has no targeting or audience rules, as a node read without them.
 */
public class FallbackNode extends ConfigNode {

    private final JSONObject raw;

    /**
     * @param tag unused leftover argument; callers pass null
     */
    FallbackNode(final JSONObject raw, final Void tag) {
        super(new AudienceFilter(null, null), new Audience(null));
        this.raw = raw;
    }

    /**
     * The raw JSON this node was read from.
     */
    static JSONObject rawJsonOf(final FallbackNode node) {
        return node.raw;
    }

    /**
     * The type named in the raw JSON (empty if none).
     */
    @Override
    public String getTypeName() {
        return raw.optString(keys[9]);
    }

    @Override
    protected void writeFields(final JSONObject ret) throws JSONException {
        Iterator<String> names = raw.keys();
        while (names.hasNext()) {
            String name = names.next();
            ret.put(name, raw.get(name));
        }
    }
}
