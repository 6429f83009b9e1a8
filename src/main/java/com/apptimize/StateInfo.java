package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** A snapshot of named state values that the debug log records on each tick, with the time since the last record. */
class StateInfo {
    final long elapsedTime;
    final Map<String, ?> values;

    StateInfo(long elapsedTime, Map<String, ?> values) {
        this.elapsedTime = elapsedTime;
        this.values = values;
    }

    JSONObject toJson() {
        Map<String, Object> copy = new HashMap<String, Object>();
        if (values != null) {
            copy.putAll(values);
        }
        copy.put("elapsedTime", elapsedTime);
        return new JSONObject(copy);
    }
}
