package com.apptimize;

import android.content.SharedPreferences;

/**
 * Stores the app's user identifier, or removes it when it is null.
 */
class StoredValueWriter implements KeyValueStore.Transaction {

    // Same entry as the one DeviceAppUtils reads back; like the tables it is empty.
    static final String KEY = "";

    final String id;

    StoredValueWriter(String id) {
        this.id = id;
    }

    @Override
    public void run(SharedPreferences preferences, SharedPreferences.Editor editor) {
        if (id == null) {
            editor.remove(KEY);
        } else {
            editor.putString(KEY, id);
        }
    }
}
