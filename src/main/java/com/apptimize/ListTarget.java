package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Target that is a collection: the session's tag set of this name, else the session entries holding this field.
 */
class ListTarget extends BaseAttribute {

    ListTarget(String name) {
        super(name);
    }

    @Override
    public Object resolve(SessionSettings settings) {
        Set<String> tags = settings.getTagSets().get(name);
        if (tags != null) {
            return tags;
        }
        List<Map<String, Object>> matching = new ArrayList<>();
        for (Map<String, Object> entry : settings.getEntries()) {
            if (entry.containsKey(name)) {
                matching.add(entry);
            }
        }
        return matching.isEmpty() ? null : matching;
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put(TargetingRule.strings[68], name);
    }
}
