package com.apptimize;

/**
 * Reads settings from the SDK database.
 */
class StorageReader extends SocketListenerBase {
    private final SocketHandler handler;

    StorageReader(SocketHandler handler) {
        super(handler);
        this.handler = handler;
    }

    // The stored value of a setting, or null.
    String get(String key) {
        return handler.get(database, key);
    }
}
