/*
 * Pairs a list of rule items with a list of condition maps read from the same JSON object, and
 * converts single sets and lists of sets to and from JSON. RuleItems.parse reads the items, which
 * write their own keys back into the shared object. The conditions sit under a single array key
 * taken from a table decoded at class load. mergeItems flattens many sets into one list of items.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rule items together with the conditions stored alongside them in the same JSON object.
 */
public class RuleSet {
    public static boolean debugEnabled;

    public final List<RuleItem> items;
    public final List<PropertyMap> conditions;
    /**
     * Index 0 is the key read for conditions, and index 1 is the key they are written under.
     */
    static final String[] strings;

    static {
        // JSON key names are stored XOR-obfuscated
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 70;
                        break;
                    case 1:
                        mask = 23;
                        break;
                    case 2:
                        mask = 23;
                        break;
                    case 3:
                        mask = 22;
                        break;
                    default:
                        mask = 15;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    /**
     * The lists are wrapped, not copied, so later changes to the caller's lists show through these
     * fields.
     */
    public RuleSet(final List<RuleItem> items, final List<PropertyMap> conditions) {
        this.items = Collections.unmodifiableList(items);
        this.conditions = Collections.unmodifiableList(conditions);
    }

    public static RuleSet fromJson(final JSONObject obj) throws JSONException {
        // The conditions array is required; getJSONArray throws JSONException when it is missing.
        return new RuleSet(RuleItems.parse(obj), PropertyMap.fromJsonArray(obj.getJSONArray(RuleSet.strings[0])));
    }

    /**
     * Conditions are written first, then each item adds its keys to the same object, so the
     * caller's object is changed in place.
     */
    public void writeJson(final JSONObject obj) throws JSONException {
        final boolean i = RuleSet.debugEnabled;
        obj.put(RuleSet.strings[1], PropertyMap.toJsonArray(this.conditions));
        for (final RuleItem item : this.items) {
            item.writeJson(obj);
            if (i) {
                break;
            }
        }
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        this.writeJson(jsonObject);
        return jsonObject;
    }

    /**
     * Each element must be a JSON object, and one bad element aborts the whole list.
     */
    public static List<RuleSet> listFromJson(final JSONArray jsonArray) throws JSONException {
        final boolean i = RuleSet.debugEnabled;
        final List<RuleSet> list = new ArrayList<>();
        int n = 0;
        while (n < jsonArray.length()) {
            list.add(fromJson(jsonArray.getJSONObject(n)));
            ++n;
            if (i) {
                break;
            }
        }
        return list;
    }

    public static JSONArray listToJson(final List<RuleSet> list) throws JSONException {
        final boolean i = RuleSet.debugEnabled;
        final JSONArray jsonArray = new JSONArray();
        for (final RuleSet ruleSet : list) {
            jsonArray.put(ruleSet.toJson());
            if (i) {
                break;
            }
        }
        return jsonArray;
    }

    /**
     * Concatenates items in set order; for sets [a, b] and [c], the result is [a, b, c]. The
     * returned list is a new mutable ArrayList.
     */
    public static List<RuleItem> mergeItems(final List<RuleSet> list) {
        final boolean i = RuleSet.debugEnabled;
        final List<RuleItem> items = new ArrayList<>();
        final Iterator<RuleSet> iterator = list.iterator();
        while (iterator.hasNext()) {
            items.addAll(iterator.next().items);
            if (i) {
                break;
            }
        }
        return items;
    }
}
