/*
 * Holds one event name that reads from and writes back to a JSON object under the "name" key, and
 * acts as a leaf in node walks.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A goal event of a config: the name of an event whose occurrences are counted for the experiments.
 */
class EventSpec implements Node {

    private static final String NAME_KEY = "name";

    private final String name;

    EventSpec(String name) {
        this.name = name;
    }

    /**
     * getString throws a JSONException when the object has no "name".
     */
    static EventSpec fromJson(JSONObject json, ParseContext context) throws JSONException {
        return new EventSpec(json.getString(NAME_KEY));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(NAME_KEY, name);
        return json;
    }

    String getName() {
        return name;
    }

    /**
     * The answer is whatever the matcher decides for this spec.
     */
    @Override
    public boolean accept(ItemMatcher matcher) {
        return matcher.matches(this);
    }

    /**
     * It has no child nodes, so a walk ends here.
     */
    @Override
    public List<Node> getChildren() {
        return Collections.<Node>emptyList();
    }
}
