/*
 * Runs the SQL behind the SDK's settings and events storage on the database that the
 * DatabaseHolder opens. Readers and writers are made here with this handler, and their base
 * constructor opens the database and begins a transaction, so each get, put, remove and event
 * insert below runs inside the caller's transaction, which the caller commits and closes. Settings
 * are key and value rows of the settings table, and events are inserted one by one through
 * EventsTable.
 */
package com.apptimize;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK database's settings and events access: opens readers and writers and runs their SQL.
 */
class SocketHandler {
    private static final String TAG = SocketHandler.class.getSimpleName();

    private final DatabaseHolder holder;

    SocketHandler(DatabaseHolder holder) {
        this.holder = holder;
    }

    SQLiteDatabase open() {
        return holder.open();
    }

    StorageReader openReader() {
        return new StorageReader(this);
    }

    StorageWriter openWriter() {
        return new SocketStorageWriter(this);
    }

    String get(SQLiteDatabase db, String key) {
        // Selects the value column of the row whose key matches, with the key bound as a
        // parameter; with no such row, moveToFirst is false and null is returned.
        Cursor cursor = db.query(DatabaseHolder.SETTINGS_TABLE, new String[]{DatabaseHolder.VALUE_COLUMN},
                DatabaseHolder.KEY_COLUMN + " = ?", new String[]{key}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    // Stores a setting.
    static void putSetting(SocketHandler handler, SQLiteDatabase db, String key, String value) {
        ContentValues values = new ContentValues();
        values.put(DatabaseHolder.KEY_COLUMN, key);
        values.put(DatabaseHolder.VALUE_COLUMN, value);
        // CONFLICT_REPLACE makes an insert that collides with an existing row under the table's
        // constraints replace that row instead of failing.
        db.insertWithOnConflict(DatabaseHolder.SETTINGS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // Removes a setting.
    static void removeSetting(SocketHandler handler, SQLiteDatabase db, String key) {
        db.delete(DatabaseHolder.SETTINGS_TABLE, DatabaseHolder.KEY_COLUMN + " = ?", new String[]{key});
    }

    // Stores built events; one that can't be written as JSON is logged and left out.
    static void writeEvents(SocketHandler handler, SQLiteDatabase db, List<EventBase> events) {
        // Events are converted in order and the ones that fail are dropped, so fewer rows than
        // events may be inserted.
        List<JSONObject> json = new ArrayList<JSONObject>(events.size());
        for (EventBase event : events) {
            try {
                json.add(event.toJson());
            } catch (JSONException e) {
                Logger.error(TAG, "event not stored", e);
            }
        }
        insertEvents(handler, db, json);
    }

    // Stores events given as JSON.
    static void insertEvents(SocketHandler handler, SQLiteDatabase db, List<JSONObject> events) {
        for (JSONObject event : events) {
            EventsTable.insert(db, event);
        }
    }
}
