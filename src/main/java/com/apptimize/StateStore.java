/*
 * Keeps one SpecState as a JSON string in the SDK database's settings, under the override or
 * default key chosen at construction, with a copy cached in memory. getState loads it lazily on
 * first use, setState and clear update the cache and the database together, and flush drops the
 * cache so the next getState rereads the database. The public methods are synchronized on the
 * store.
 */
package com.apptimize;

import android.os.StrictMode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one {@link SpecState} in the SDK database (the default or the override one) with a copy in memory.
 */
class StateStore {
    private static final String TAG = StateStore.class.getSimpleName();
    private static final String STATE_KEY = "specState";
    private static final String OVERRIDE_KEY = "overrideSpecState";

    private final DatabaseHolder database;
    private final ParseContext sdk;
    private final String key;

    private SpecState state;
    /**
     * Tells a cached null apart from one not yet read, so a missing or unreadable state is read
     * only once until flush.
     */
    private boolean loaded;

    StateStore(DatabaseHolder database, ParseContext sdk, boolean override) {
        this.database = database;
        this.sdk = sdk;
        this.key = override ? OVERRIDE_KEY : STATE_KEY;
    }

    /** The stored state, or null. */
    synchronized SpecState getState() {
        if (!loaded) {
            state = load();
            loaded = true;
        }
        return state;
    }

    /** Replaces the state, in memory and in the database. */
    synchronized void setState(SpecState newState) {
        String json = null;
        try {
            json = newState.toJson().toString();
        } catch (JSONException e) {
            Logger.error(TAG, "state not stored", e);
            sdk.getErrorReporter().report(Event.DATA_ERROR, e);
        }
        // The memory copy is replaced even when serializing failed; json is then null and write
        // removes the stored row.
        state = newState;
        loaded = true;
        write(json);
    }

    /** Drops the copy in memory: the next read comes from the database (which other processes share). */
    synchronized void flush() {
        state = null;
        loaded = false;
    }

    /** Removes the state. */
    synchronized void clear() {
        state = null;
        loaded = true;
        write(null);
    }

    private SpecState load() {
        String json;
        // allowThreadDiskWrites lets this thread read and write the disk without StrictMode
        // penalties and returns the previous policy, restored in finally.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            StorageReader reader = database.getDatabase().openReader();
            try {
                json = reader.get(key);
                reader.commit();
            } finally {
                reader.close();
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
        if (json == null) {
            return null;
        }
        try {
            return SpecState.fromJson(new JSONObject(json), sdk);
        } catch (JSONException | ConfigException e) {
            Logger.error(TAG, "stored state unreadable", e);
            sdk.getErrorReporter().report(Event.DATA_ERROR, e);
            return null;
        }
    }

    private void write(String json) {
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            StorageWriter writer = database.getDatabase().openWriter();
            try {
                // A null json removes the key instead of storing a value.
                if (json != null) {
                    writer.put(key, json);
                } else {
                    writer.remove(key);
                }
                writer.commit();
            } finally {
                writer.close();
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
