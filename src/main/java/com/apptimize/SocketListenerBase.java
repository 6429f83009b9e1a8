package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the database reader and writer: a transaction opened on creation, kept by {@link #commit()}, ended by {@link #close()}.
 */
abstract class SocketListenerBase implements BaseListener {
    protected final SQLiteDatabase database;

    SocketListenerBase(SocketHandler handler) {
        this.database = handler.open();
        this.database.beginTransaction();
    }

    @Override
    public void commit() {
        database.setTransactionSuccessful();
    }

    @Override
    public void close() {
        database.endTransaction();
    }
}
