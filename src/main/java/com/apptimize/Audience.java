package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Audience rules of a config element, stored inline in the element's JSON object under their own key.
 */
class Audience extends AudienceFilter {

    private static final String KEY = "audience";

    Audience(List<TargetingRule> rules) {
        super(KEY, rules);
    }

    static Audience fromJson(JSONObject json, ParseContext context) throws JSONException {
        return new Audience(readRules(json, KEY, context));
    }
}
