package com.apptimize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the items of a {@link RuleSet}: every key of the rule set's object except its condition keys.
 */
final class RuleItems {

    private RuleItems() {
    }

    static List<RuleItem> parse(JSONObject obj) throws JSONException {
        List<RuleItem> items = new ArrayList<RuleItem>();
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equals(RuleSet.strings[0]) || key.equals(RuleSet.strings[1])) {
                continue;
            }
            items.add(new RuleItem(key, obj.get(key)));
        }
        return items;
    }
}
