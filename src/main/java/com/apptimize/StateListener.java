package com.apptimize;

/**
 * Told on the main thread when the {@link StateManager} has new results.
 */
interface StateListener {
    /** Allocation produced these active and ended experiments. */
    void onResult(ExperimentSnapshot result);

    /** Another process reports that the state changed. */
    void onStateChanged();

    /** The state snapshot was replaced. */
    void onSnapshotChanged(StateSnapshot oldSnapshot, StateSnapshot newSnapshot, ChangeReason reason);
}
