package com.apptimize;

import java.util.HashMap;

import org.json.JSONException;

/**
 * This class is a map with the error message and details of the setting value that failed.
 */
class ErrorInfoMap extends HashMap<String, Object> {

    ErrorInfoMap(SettingsStore settingsStore, SettingEntry valueInfo, JSONException e) {
        this.store = settingsStore;
        this.valueInfo = valueInfo;
        error = e;

        // Set properties
        put(KEYS[1], SettingEntry.bindingOf(valueInfo).getKey());
        put(KEYS[0], e.getMessage());
    }

    private final SettingsStore store;
    private final SettingEntry valueInfo;
    private final JSONException error;

    private static final String[] KEYS = new String[] {""
                                                  ,""
                                                  ,};
}
