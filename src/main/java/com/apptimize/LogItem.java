package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** An entry of a list written by DebugLogger.logList. */
interface LogItem {
    JSONObject toJson() throws JSONException;
}
