package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Guards the events store and buffers built events until they are written: {@link #flushPending()} writes them.
 */
class StoreLock {
    private final DatabaseHolder database;
    private final List<EventBase> pending = new ArrayList<EventBase>();

    StoreLock(DatabaseHolder database) {
        this.database = database;
    }

    synchronized void add(EventBase event) {
        pending.add(event);
    }

    // Writes the buffered events into the events table.
    synchronized void flushPending() {
        if (pending.isEmpty()) {
            return;
        }
        StorageWriter writer = database.getDatabase().openWriter();
        try {
            writer.writeEvents(new ArrayList<EventBase>(pending));
            writer.commit();
            pending.clear();
        } finally {
            writer.close();
        }
    }

    synchronized int getPendingCount() {
        return pending.size();
    }
}
