/*
 * Listener contract for JSON traffic: transfers with a direction, raw JSON, callback lists and
 * action objects.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface JsonListener extends BaseListener {
    void onJsonTransfer(String direction, String json);

    void onJson(String json);

    void onCallbacks(List<JsonCallback> callbacks);

    void onActions(List<JSONObject> actions);
}
