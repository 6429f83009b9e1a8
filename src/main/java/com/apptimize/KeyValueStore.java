package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's small key-value store over SharedPreferences (flags, ids); one per process.
 */
final class KeyValueStore {

    private static final String PREFERENCES_NAME = "com.apptimize.store";

    private static final KeyValueStore instance = new KeyValueStore();

    private SharedPreferences preferences;

    /**
     * Work done on the store's content under its lock; {@link KeyValueStore#submit} commits it at once.
     */
    interface Transaction {
        void run(SharedPreferences preferences, SharedPreferences.Editor editor);
    }

    private KeyValueStore() {
    }

    static KeyValueStore getInstance() {
        return instance;
    }

    // Opens the store; calls before init open it from the Context they are given.
    synchronized void init(Context context) {
        if (preferences == null) {
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        }
    }

    private synchronized SharedPreferences open(Context context) {
        init(context);
        return preferences;
    }

    // A value stored under the key with another type reads as the default.
    String getString(Context context, String key, String defaultValue) {
        Object value = open(context).getAll().get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    synchronized void putString(Context context, String key, String value) {
        open(context).edit().putString(key, value).apply();
    }

    boolean getBoolean(Context context, String key, boolean defaultValue) {
        Object value = open(context).getAll().get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    synchronized void putBoolean(Context context, String key, boolean value) {
        open(context).edit().putBoolean(key, value).apply();
    }

    // Runs the transaction under the store's lock and writes its changes before returning.
    synchronized boolean submit(Context context, Transaction transaction) {
        SharedPreferences store = open(context);
        SharedPreferences.Editor editor = store.edit();
        transaction.run(store, editor);
        return editor.commit();
    }
}
