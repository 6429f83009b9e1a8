/*
 * Holds one session's identifying values in final fields and turns them into a JSON object whose
 * keys are the field names.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** What the debug log records once per session: session id, start time, versions and device id. */
class SessionInfo {
    final long sessionId;
    final long startTime;
    final String appVersion;
    final String sdkVersion;
    final String deviceId;

    SessionInfo(long sessionId, long startTime, String appVersion, String sdkVersion, String deviceId) {
        this.sessionId = sessionId;
        this.startTime = startTime;
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
        this.deviceId = deviceId;
    }

    /**
     * Chains put calls on a new JSONObject; org.json drops a key whose value is null, so a null
     * version or device id is left out rather than written as null.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("sessionId", sessionId)
                .put("startTime", startTime)
                .put("appVersion", appVersion)
                .put("sdkVersion", sdkVersion)
                .put("deviceId", deviceId);
    }
}
