/*
 * Resolves a named targeting attribute by looking its name up in the session's value provider, and
 * writes that name into the rule's JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Target read from the session's {@link ValueProvider}.
 */
class ExpressionTarget extends BaseAttribute {

    ExpressionTarget(String name) {
        super(name);
    }

    @Override
    public Object resolve(SessionSettings settings) {
        ValueProvider source = settings.getSource();
        // Settings without a provider give no value.
        if (source == null) {
            return null;
        }
        return TargetingRule.lookupValue(name, source);
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put(TargetingRule.strings[66], name);
    }
}
