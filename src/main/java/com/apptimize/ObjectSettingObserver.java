package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Watches the stored experiment snapshot (same setting as {@link ObjectSettingHandler}, same stored value):
 * once a stored snapshot is restored in the ready process, the {@link EventManager} tells the other processes.
 */
class ObjectSettingObserver implements ValueParser<JSONObject> {
    private final EventManager manager;
    private final ParseContext parseContext;

    ObjectSettingObserver(EventManager manager, ParseContext parseContext) {
        this.manager = manager;
        this.parseContext = parseContext;
    }

    @Override
    public String getKey() {
        return ObjectSettingHandler.KEY;
    }

    @Override
    public JSONObject getValue() throws JSONException {
        return manager.getSnapshot().toJson();
    }

    @Override
    public void setValue(JSONObject value) {
        if (value != null && parseContext.getExecutionContext().isReady()) {
            manager.onSnapshotRestored();
        }
    }

    @Override
    public boolean isUnset() {
        return ObjectSettingHandler.isEmpty(manager.getSnapshot());
    }
}
