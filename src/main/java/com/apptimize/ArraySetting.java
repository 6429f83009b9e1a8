package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Codec of a setting holding a JSON array.
 */
class ArraySetting extends SettingKey<JSONArray> {
    @Override
    JSONArray parse(String stored) throws JSONException {
        return new JSONArray(stored);
    }
}
