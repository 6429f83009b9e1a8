/*
 * Lets the settings store read and write the EventManager's experiment snapshot under one key:
 * getValue serialises the current snapshot, setValue replaces it, and isUnset treats a snapshot
 * with no experiments by id and no experiment list as unset.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds the {@link EventManager}'s experiment snapshot to its stored setting; an empty snapshot is not stored.
 */
class ObjectSettingHandler implements ValueParser<JSONObject> {
    static final String KEY = "experiment_snapshot";

    private final EventManager manager;
    private final ParseContext parseContext;

    ObjectSettingHandler(EventManager manager, ParseContext parseContext) {
        this.manager = manager;
        this.parseContext = parseContext;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public JSONObject getValue() throws JSONException {
        return manager.getSnapshot().toJson();
    }

    @Override
    public void setValue(JSONObject value) throws JSONException {
        // A null stored value restores an empty snapshot, which isUnset then reports as unset.
        ExperimentSnapshot restored = value != null ? ExperimentSnapshot.fromJson(value, parseContext) : new ExperimentSnapshot();
        // The write holds the manager's monitor, so it is ordered with any other code that locks
        // the manager.
        synchronized (manager) {
            manager.snapshot = restored;
        }
    }

    @Override
    public boolean isUnset() {
        return isEmpty(manager.getSnapshot());
    }

    static boolean isEmpty(ExperimentSnapshot snapshot) {
        return snapshot.getExperimentsById().isEmpty() && snapshot.getExperimentList().isEmpty();
    }
}
