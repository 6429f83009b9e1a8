/*
 * Holds the config a session last received together with the SDK key, session and event ids, app
 * and SDK versions, eligible experiment ids, device id and a processed flag, and converts all of
 * it to and from JSON for storage. toJson and fromJson use the same field names, so a stored
 * object reads back with its values, and any string field absent from the JSON comes back as null.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The config a session last received, with the session, event, versions and device it came with.
 */
class SpecState {
    private static final String SDK_KEY = "sdkKey";
    private static final String SESSION_ID = "sessionId";
    private static final String EVENT_ID = "eventId";
    private static final String APP_VERSION = "appVersion";
    private static final String SDK_VERSION = "sdkVersion";
    private static final String CONFIG = "config";
    private static final String ELIGIBLE = "eligible";
    private static final String DEVICE_ID = "deviceId";
    private static final String PROCESSED = "processed";

    private final String sdkKey;
    private final String sessionId;
    private final String eventId;
    private final String appVersion;
    private final String sdkVersion;
    private final BaseConfig config;
    private final Set<Long> eligibleExperiments;
    private final String deviceId;
    private final boolean processed;

    SpecState(String sdkKey, String sessionId, String eventId, String appVersion, String sdkVersion,
              BaseConfig config, Set<Long> eligibleExperiments, String deviceId, boolean processed) {
        this.sdkKey = sdkKey;
        this.sessionId = sessionId;
        this.eventId = eventId;
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
        this.config = config;
        // A null set becomes the empty set; otherwise the set is copied and wrapped, so later
        // changes to the caller's set are not seen and this one cannot be changed.
        this.eligibleExperiments = eligibleExperiments == null
                ? Collections.<Long>emptySet() : Collections.unmodifiableSet(new HashSet<>(eligibleExperiments));
        this.deviceId = deviceId;
        this.processed = processed;
    }

    String getSessionId() {
        return sessionId;
    }

    String getEventId() {
        return eventId;
    }

    String getAppVersion() {
        return appVersion;
    }

    BaseConfig getConfig() {
        return config;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the name, so a null string field is left out
        // and fromJson's optString fallback returns it as null.
        json.put(SDK_KEY, sdkKey);
        json.put(SESSION_ID, sessionId);
        json.put(EVENT_ID, eventId);
        json.put(APP_VERSION, appVersion);
        json.put(SDK_VERSION, sdkVersion);
        json.put(CONFIG, config.toJson());
        JSONArray eligible = new JSONArray();
        for (Long id : eligibleExperiments) {
            eligible.put(id.longValue());
        }
        json.put(ELIGIBLE, eligible);
        json.put(DEVICE_ID, deviceId);
        json.put(PROCESSED, processed);
        return json;
    }

    /**
     * A missing eligible array gives an empty set, while an element that is not a number makes
     * getLong throw. The config is required, as getJSONObject throws when it is absent, and it is
     * parsed by ExperimentSpec.fromJson with the given context. A missing processed flag reads as
     * false.
     */
    static SpecState fromJson(JSONObject json, ParseContext context) throws JSONException {
        Set<Long> eligible = new HashSet<>();
        JSONArray eligibleJson = json.optJSONArray(ELIGIBLE);
        if (eligibleJson != null) {
            for (int i = 0; i < eligibleJson.length(); i++) {
                eligible.add(eligibleJson.getLong(i));
            }
        }
        return new SpecState(
                json.optString(SDK_KEY, null),
                json.optString(SESSION_ID, null),
                json.optString(EVENT_ID, null),
                json.optString(APP_VERSION, null),
                json.optString(SDK_VERSION, null),
                ExperimentSpec.fromJson(json.getJSONObject(CONFIG), context),
                eligible,
                json.optString(DEVICE_ID, null),
                json.optBoolean(PROCESSED));
    }
}
