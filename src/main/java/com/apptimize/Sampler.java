package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Samples the session's entries for targeting: the session's own entries plus one entry for each variant
 * override whose rules hold for the session.
 */
class Sampler {
    private List<Map<String, Object>> samples = Collections.emptyList();

    synchronized void update(List<VariantOverride> overrides, SessionSettings settings) {
        List<Map<String, Object>> updated = new ArrayList<>(settings.getEntries());
        SessionFilter filter = new SessionFilter(settings);
        for (VariantOverride override : overrides) {
            if (!filter.matches(override)) {
                continue;
            }
            try {
                Map<String, Object> entry = JsonUtil.toMap(override.toJson());
                updated.add(new HashMap<>(entry));
            } catch (JSONException e) {
                Logger.warn(StateManager.TAG, "override not sampled", e);
            }
        }
        samples = Collections.unmodifiableList(updated);
    }

    synchronized List<Map<String, Object>> getSamples() {
        return samples;
    }
}
