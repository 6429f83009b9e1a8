package com.apptimize;

import org.json.JSONException;

/**
 * Binds a stored setting (by its key) to a value of the SDK: read for saving, set when loaded (null when not stored).
 */
interface ValueParser<T> {
    String getKey();

    T getValue() throws JSONException;

    void setValue(T value) throws JSONException;

    // True when there is nothing to store: the setting is removed.
    boolean isUnset();
}
