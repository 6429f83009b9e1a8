package com.apptimize;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * One SQLite database of the SDK (the start opens a primary and a secondary one): a settings table and an events table.
 */
class DatabaseHolder extends SQLiteOpenHelper {
    private static final int VERSION = 1;

    static final String SETTINGS_TABLE = "settings";
    static final String KEY_COLUMN = "key";
    static final String VALUE_COLUMN = "value";

    private final SocketHandler database;
    private final DatabaseConnection connection;
    private final EventsTable eventsTable;

    // A null name keeps the database in memory.
    DatabaseHolder(Context context, String name) {
        super(context, name, null, VERSION);
        this.database = new SocketHandler(this);
        this.connection = new DatabaseConnection(this);
        this.eventsTable = new EventsTable(this);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + SETTINGS_TABLE + " (" + KEY_COLUMN + " TEXT PRIMARY KEY, " + VALUE_COLUMN + " TEXT)");
        EventsTable.create(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + SETTINGS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + EventsTable.TABLE);
        onCreate(db);
    }

    SQLiteDatabase open() {
        return getWritableDatabase();
    }

    // The settings reader/writer.
    SocketHandler getDatabase() {
        return database;
    }

    // Transactions over the stored events.
    DatabaseConnection getConnection() {
        return connection;
    }

    EventsTable getEventsTable() {
        return eventsTable;
    }

    // All stored settings, key to value.
    Map<String, String> read() {
        Map<String, String> values = new HashMap<String, String>();
        Cursor cursor = open().query(SETTINGS_TABLE, new String[]{KEY_COLUMN, VALUE_COLUMN}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                values.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return values;
    }
}
