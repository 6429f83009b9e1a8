/*
 * Implements StorageWriter by forwarding each call to a static SocketHandler helper. Each call
 * passes the handler, the database field inherited from SocketListenerBase, and the events or key
 * and value unchanged. No work is buffered here, so every call reaches SocketHandler immediately.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public class SocketStorageWriter extends SocketListenerBase implements StorageWriter {
    final SocketHandler handler;

    public SocketStorageWriter(SocketHandler handler) {
        super(handler);
        this.handler = handler;
    }

    @Override
    public void writeEvents(List<EventBase> events) {
        SocketHandler.writeEvents(this.handler, this.database, events);
    }

    @Override
    public void sendEvents(List<JSONObject> events) {
        SocketHandler.insertEvents(this.handler, this.database, events);
    }

    @Override
    public void put(String key, String value) {
        SocketHandler.putSetting(this.handler, this.database, key, value);
    }

    @Override
    public void remove(String key) {
        SocketHandler.removeSetting(this.handler, this.database, key);
    }
}
