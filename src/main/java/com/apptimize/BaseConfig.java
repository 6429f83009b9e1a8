package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of a downloaded config document: its weight (newer configs weigh more), variant names, rule sets
 * for visual changes, and its JSON form.
 */
abstract class BaseConfig implements Describable, Node {

    public abstract int getWeight();

    public abstract List<String> getVariants();

    /**
     * Every rule set (visual change) that the config may apply.
     */
    public abstract List<RuleSet> getRuleSets();

    public abstract JSONObject toJson() throws JSONException;

    /**
     * Walks the config tree with the given matcher, starting at this document.
     */
    protected void traverse(ItemMatcher matcher) {
        accept(matcher);
    }
}
