package com.apptimize;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The table of events waiting for upload: insert, read in id order, delete once sent, sweep down to a cap.
 */
class EventsTable {
    private static final String TAG = EventsTable.class.getSimpleName();

    static final String TABLE = "events";
    static final String ID_COLUMN = "_id";
    static final String BODY_COLUMN = "body";
    // Key under which a read event carries its row id.
    static final String ID_KEY = "event_id";
    // Most events kept; a sweep drops the oldest beyond it.
    static final int MAX_EVENTS = 1000;

    private final DatabaseHolder holder;

    EventsTable(DatabaseHolder holder) {
        this.holder = holder;
    }

    static void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (" + ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, " + BODY_COLUMN + " TEXT NOT NULL)");
    }

    static long insert(SQLiteDatabase db, JSONObject event) {
        ContentValues values = new ContentValues();
        values.put(BODY_COLUMN, event.toString());
        return db.insert(TABLE, null, values);
    }

    static List<JSONObject> readAll(SQLiteDatabase db) {
        List<JSONObject> events = new ArrayList<JSONObject>();
        Cursor cursor = db.query(TABLE, new String[]{ID_COLUMN, BODY_COLUMN}, null, null, null, null, ID_COLUMN);
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                try {
                    JSONObject event = new JSONObject(cursor.getString(1));
                    event.put(ID_KEY, id);
                    events.add(event);
                } catch (JSONException e) {
                    Logger.warn(TAG, "unreadable event " + id, e);
                }
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    static int count(SQLiteDatabase db) {
        return (int) DatabaseUtils.queryNumEntries(db, TABLE);
    }

    // Drops the oldest events beyond MAX_EVENTS.
    void sweep() {
        SQLiteDatabase db = holder.open();
        int removed = db.delete(TABLE, ID_COLUMN + " NOT IN (SELECT " + ID_COLUMN + " FROM " + TABLE + " ORDER BY " + ID_COLUMN + " DESC LIMIT ?)",
                new String[]{String.valueOf(MAX_EVENTS)});
        if (removed > 0) {
            Logger.info(TAG, "dropped " + removed + " old events");
        }
    }

    // Deletes the events with these row ids (after they were sent).
    void delete(Collection<Long> ids) {
        SQLiteDatabase db = holder.open();
        db.beginTransaction();
        try {
            for (Long id : ids) {
                db.delete(TABLE, ID_COLUMN + " = ?", new String[]{String.valueOf(id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
