package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the device's stored unique id, creating and storing a new one when there is none.
 */
class StoredValueLoader implements KeyValueStore.Transaction {

    // Same entry as the one DeviceAppUtils reads back; like the tables it is empty.
    static final String KEY = "";

    final AtomicReference<String> result;

    StoredValueLoader(AtomicReference<String> result) {
        this.result = result;
    }

    @Override
    public void run(SharedPreferences preferences, SharedPreferences.Editor editor) {
        Object stored = preferences.getAll().get(KEY);
        String value = stored instanceof String ? (String) stored : null;
        if (value == null) {
            value = UUID.randomUUID().toString();
            editor.putString(KEY, value);
        }
        result.set(value);
    }
}
