package com.apptimize;

import android.os.HandlerThread;

/** The thread of the multi-process channel: one HandlerThread for the process, started on first use. */
final class LocalBroadcaster extends HandlerThread {
    private static LocalBroadcaster instance;

    private LocalBroadcaster() {
        super(LocalBroadcaster.class.getSimpleName());
    }

    static synchronized LocalBroadcaster getInstance() {
        if (instance == null) {
            instance = new LocalBroadcaster();
            instance.start();
        }
        return instance;
    }
}
