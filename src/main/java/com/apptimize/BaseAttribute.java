package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The target of a {@link TargetingRule}: the session value that the rule compares.
 */
abstract class BaseAttribute {
    protected final String name;
    private boolean missingReported;

    BaseAttribute(String name) {
        this.name = name;
    }

    /** Forgets that a missing value was already reported. */
    public void reset() {
        missingReported = false;
    }

    /** The target's value in this session, or null. */
    public abstract Object resolve(SessionSettings settings);

    /** Writes the target's own field into a rule's JSON. */
    public abstract void writeTo(JSONObject json) throws JSONException;

    /** Whether string values of this target compare as versions. */
    public boolean isVersion(SessionSettings settings) {
        return false;
    }

    public Object getValue(SessionSettings settings) {
        return resolve(settings);
    }

    /** Called when the target has no value; logs it once until {@link #reset()}. */
    public void onValueMissing() {
        if (!missingReported) {
            missingReported = true;
            Logger.debug(TargetingRule.logTag, "no value: " + name);
        }
    }
}
