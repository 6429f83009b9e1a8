/*
 * Captures the old snapshot, the new snapshot and the reason, and on run passes all three to each
 * listener in the manager's callbacks, in iteration order.
 */
package com.apptimize;

/**
 * Tells the state listeners that the state snapshot was replaced (main thread).
 */
final class SnapshotChangeTask extends BaseRunnable {
    private final StateManager manager;
    private final StateSnapshot oldSnapshot;
    private final StateSnapshot newSnapshot;
    private final ChangeReason reason;

    SnapshotChangeTask(StateManager manager, StateSnapshot oldSnapshot, StateSnapshot newSnapshot, ChangeReason reason) {
        this.manager = manager;
        this.oldSnapshot = oldSnapshot;
        this.newSnapshot = newSnapshot;
        this.reason = reason;
    }

    @Override
    public void run() {
        // The manager's list is read when the task runs, not when it is built, so listeners added
        // in between are also told.
        for (StateListener listener : manager.callbacks) {
            listener.onSnapshotChanged(oldSnapshot, newSnapshot, reason);
        }
    }
}
