/*
 * Resolves a named targeting attribute from the session settings, preferring metadata over flags,
 * and decides whether the resolved value is a dotted version string.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Target read from the session's metadata, else from its flags; dotted numbers compare as versions.
 */
class ValueTarget extends BaseAttribute {

    ValueTarget(String name) {
        super(name);
    }

    @Override
    public Object resolve(SessionSettings settings) {
        Object value = settings.getMetadata().get(name);
        // Only a null from metadata falls through to the flags, so a name present in both uses the
        // metadata value.
        if (value == null) {
            value = settings.getFlags().get(name);
        }
        return value;
    }

    @Override
    public boolean isVersion(SessionSettings settings) {
        Object value = resolve(settings);
        if (!(value instanceof String)) {
            return false;
        }
        String text = (String) value;
        // A version needs a leading digit and at least one dot: "1.2" and "10.0.3" pass, while
        // "1", ".5" and non-strings fail. The loop then rejects any other character, so "1.2b"
        // fails.
        if (text.isEmpty() || text.indexOf('.') < 0 || !Character.isDigit(text.charAt(0))) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '.' && !Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put(TargetingRule.strings[65], name);
    }
}
