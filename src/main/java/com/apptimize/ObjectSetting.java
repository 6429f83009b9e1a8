package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Codec of a setting holding a JSON object.
 */
class ObjectSetting extends SettingKey<JSONObject> {
    @Override
    JSONObject parse(String stored) throws JSONException {
        return new JSONObject(stored);
    }
}
