package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

/**
 * A transaction over the stored events: read or count them, mark it successful, end it.
 */
class DatabaseTransaction {
    private final SQLiteDatabase db;

    DatabaseTransaction(SQLiteDatabase db) {
        this.db = db;
        db.beginTransaction();
    }

    // The stored events in order, each with its row id under EventsTable.ID_KEY.
    List<JSONObject> readEvents() {
        return EventsTable.readAll(db);
    }

    int countEvents() {
        return EventsTable.count(db);
    }

    void setSuccessful() {
        db.setTransactionSuccessful();
    }

    void end() {
        db.endTransaction();
    }
}
