package com.apptimize;

/** Looks again, a while after a version change, whether a client's store has caught up; if not, dispatches a SyncMismatchTask. */
class SyncCheckTask extends BaseRunnable {
    final ServiceClient client;
    final String store;
    final long expected;
    final long current;

    SyncCheckTask(ServiceClient client, String store, long expected, long current) {
        this.client = client;
        this.store = store;
        this.expected = expected;
        this.current = current;
    }

    @Override
    public void run() {
        SharedStore shared = client.settings.getStore(store).getLock();
        long now;
        synchronized (shared) {
            shared.refresh();
            now = shared.getVersion();
        }
        if (now != expected) {
            client.dispatcher.dispatch(DispatchKind.SYNC_MISMATCH, new SyncMismatchTask(client, store, null, new Object[0], expected, now));
        }
    }
}
