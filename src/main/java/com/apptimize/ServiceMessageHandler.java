package com.apptimize;

import android.os.Message;
import android.os.Messenger;

/** The service's side of the multi-process channel: the messages it takes from the processes' clients. */
abstract class ServiceMessageHandler {

    // Where the clients send their messages.
    public abstract Messenger getMessenger();

    // A value message (code 1).
    public abstract void onValueChanged(Message message);

    // A broadcast message (code 3), relayed to every client.
    public abstract void onBroadcast(Message message);

    // Tells the clients that a store has a new version (code 1 to the clients).
    public abstract void broadcastChange(String storeName, long version);
}
