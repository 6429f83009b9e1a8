package com.apptimize;

import java.util.Arrays;

/**
 * A store that did not reach the version another process announced: has its owner load the shared state again and
 * logs the conflict when the versions still differ.
 */
class SyncMismatchTask extends BaseRunnable {
    private static final String TAG = SyncMismatchTask.class.getSimpleName();
    final Settings settings;
    final String store;
    final String name;
    final Object[] args;
    final long expected;
    final long actual;

    SyncMismatchTask(ServiceClient client, String store, String name, Object[] args, long expected, long actual) {
        this(client.settings, store, name, args, expected, actual);
    }

    SyncMismatchTask(MultiProcessBroadcaster broadcaster, String store, String name, Object[] args, long expected, long actual) {
        this(broadcaster.settings, store, name, args, expected, actual);
    }

    private SyncMismatchTask(Settings settings, String store, String name, Object[] args, long expected, long actual) {
        this.settings = settings;
        this.store = store;
        this.name = name;
        this.args = args;
        this.expected = expected;
        this.actual = actual;
    }

    @Override
    public void run() {
        long now = settings.getStore(store).reload();
        if (now != expected) {
            Logger.warn(TAG, "store " + store + " after " + name + Arrays.toString(args) + ": expected version " + expected
                    + ", had " + actual + ", has " + now + " after reloading");
        }
    }
}
