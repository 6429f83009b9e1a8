package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Target naming a URL template of the SDK config; its value is the template.
 */
class KeyTarget extends BaseAttribute {

    KeyTarget(String key) {
        super(key);
    }

    /** The template key of {@code target}. */
    static String keyOf(KeyTarget target) {
        return target.name;
    }

    @Override
    public Object resolve(SessionSettings settings) {
        SdkConfig config = settings.getSessionState();
        Map<String, String> templates = config != null ? config.getAttributes() : null;
        return templates != null ? templates.get(name) : null;
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put(TargetingRule.strings[62], name);
    }
}
