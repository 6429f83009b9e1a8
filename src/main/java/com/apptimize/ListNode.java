/*
 * Node whose payload is a list of plain values: fromJson reads the name, the enabled flag and the
 * array under "value" through JsonUtil.toList, and writeFields writes the inherited fields and
 * then the list back as a JSON array.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node whose payload is a list of values.
 */
public class ListNode extends FlaggedValue {

    private static final String VALUE_KEY = "value";

    private final List<Object> values;

    ListNode(final String name, final List<Object> values, final boolean enabled, final AudienceFilter targeting, final Audience audience) {
        super(name, enabled, targeting, audience);
        // Copies the argument and wraps the copy unmodifiable, so neither getPayload's callers nor
        // later changes to the argument can alter the node; a null list throws
        // NullPointerException.
        this.values = Collections.unmodifiableList(new ArrayList<Object>(values));
    }

    static ListNode fromJson(final JSONObject node, final AudienceFilter targeting, final Audience audience) throws JSONException {
        // getJSONArray throws JSONException when "value" is missing or is not an array.
        return new ListNode(readName(node), JsonUtil.toList(node.getJSONArray(VALUE_KEY)), readEnabled(node), targeting, audience);
    }

    @Override
    public String getTypeName() {
        return keys[6];
    }

    @Override
    public Object getPayload() {
        return values;
    }

    @Override
    protected void writeFields(final JSONObject ret) throws JSONException {
        super.writeFields(ret);
        ret.put(VALUE_KEY, JsonUtil.toJsonArray(values));
    }
}
