package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * Writes settings and events into the SDK database within one transaction.
 */
interface StorageWriter extends BaseListener {
    void writeEvents(List<EventBase> events);

    void sendEvents(List<JSONObject> events);

    void put(String key, String value);

    void remove(String key);
}
