package com.apptimize;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

/**
 * The process's versioned multi-process store: one SharedStore per owner name, kept in step with the SDK's other
 * processes through this process's client of ApptimizeService, and through the service itself when it runs here.
 */
class Settings {
    // Control-flow switches of ServiceClient and MultiProcessBroadcaster; they stay at their defaults.
    static boolean flowFlag;
    static boolean shortCircuit;

    private static final String TAG = Settings.class.getSimpleName();
    private static Settings instance;

    private final Map<String, SharedStore> stores = new HashMap<String, SharedStore>();
    private MessengerBase client;
    private MultiProcessBroadcaster broadcaster;

    Settings() {
    }

    // The process's store, made on first use; the start and ApptimizeService share it.
    static synchronized Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    // The process's store, or null before the start made it.
    static synchronized Settings current() {
        return instance;
    }

    synchronized void setClient(MessengerBase client) {
        this.client = client;
    }

    // The client that talks to the service for this process, or null.
    synchronized MessengerBase getClient() {
        return client;
    }

    // The service runs in this process (ApptimizeService.onCreate).
    synchronized void attach(MultiProcessBroadcaster broadcaster) {
        this.broadcaster = broadcaster;
    }

    synchronized void detach(MultiProcessBroadcaster broadcaster) {
        if (this.broadcaster == broadcaster) {
            this.broadcaster = null;
        }
    }

    // Whether the service runs in this process, so that messages for it need no binding.
    synchronized boolean handlesLocally() {
        return broadcaster != null;
    }

    // A value message (code 1) for the service in this process.
    void handleEvent(Message message) {
        deliver(message);
    }

    // A broadcast message (code 3) for the service in this process.
    void handleEndEvent(Message message) {
        deliver(message);
    }

    private void deliver(Message message) {
        MultiProcessBroadcaster here;
        synchronized (this) {
            here = broadcaster;
        }
        if (here == null) {
            Logger.warn(TAG, "no service in this process, message " + message.what + " dropped");
            return;
        }
        try {
            here.getMessenger().send(message);
        } catch (RemoteException exception) {
            Logger.warn(TAG, "message " + message.what + " not delivered", exception);
        }
    }

    // The store of this name, made empty on first use.
    synchronized SharedStore getStore(String name) {
        SharedStore store = stores.get(name);
        if (store == null) {
            store = new SharedStore(this, name);
            stores.put(name, store);
        }
        return store;
    }

    // A store's version moved: the service, when it runs here, tells the other processes.
    void onVersionChanged(final String name, final long version) {
        final MultiProcessBroadcaster here;
        synchronized (this) {
            here = broadcaster;
        }
        if (here == null) {
            return;
        }
        new Handler(LocalBroadcaster.getInstance().getLooper()).post(new Runnable() {
            @Override
            public void run() {
                here.broadcastChange(name, version);
            }
        });
    }
}
