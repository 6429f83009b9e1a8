package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Targeting rules of a config element, stored inline in the element's JSON object under one key.
 * A missing key means no rules.
 */
class AudienceFilter {

    private static final String KEY = "targeting";

    private final String key;
    private final List<TargetingRule> rules;

    AudienceFilter(String key, List<TargetingRule> rules) {
        this.key = key;
        this.rules = rules == null ? null : Collections.unmodifiableList(new ArrayList<TargetingRule>(rules));
    }

    static AudienceFilter fromJson(JSONObject json, ParseContext context) throws JSONException {
        return new AudienceFilter(KEY, readRules(json, KEY, context));
    }

    /**
     * Reads the rule array stored under the key, or null when the key is absent.
     */
    static List<TargetingRule> readRules(JSONObject json, String key, ParseContext context) throws JSONException {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        List<TargetingRule> rules = new ArrayList<TargetingRule>(array.length());
        for (int i = 0; i < array.length(); i++) {
            rules.add(TargetingRule.fromJson(array.getJSONObject(i), context));
        }
        return rules;
    }

    /**
     * The rules (empty when none were given).
     */
    List<TargetingRule> getRules() {
        return rules == null ? Collections.<TargetingRule>emptyList() : rules;
    }

    /**
     * Writes the rules into the element's object; writes nothing when none were given.
     */
    void writeTo(JSONObject json) throws JSONException {
        if (rules != null) {
            json.put(key, TargetingRule.toJsonArray(rules));
        }
    }
}
