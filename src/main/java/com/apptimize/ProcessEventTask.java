/*
 * Checks, under the manager's lock, whether the new spec state may replace the stored one; if so,
 * it stores that state and runs allocation with it, and the callback follows.
 */
package com.apptimize;

import java.util.Set;

/**
 * After the spec's resources are ready: stores the new state unless a stronger one arrived meanwhile,
 * runs allocation over the spec, then the callback.
 */
final class ProcessEventTask extends BaseRunnable {
    private final StateManager manager;
    private final int newWeight;
    private final SpecState newState;
    private final ExperimentSpec spec;
    private final ExperimentSnapshot snapshot;
    private final Set<Long> eligibleExperiments;
    private final boolean force;
    private final SessionSettings sessionSettings;
    private final BaseRunnable callback;

    ProcessEventTask(StateManager manager, int newWeight, SpecState newState, ExperimentSpec spec,
                     ExperimentSnapshot snapshot, Set<Long> eligibleExperiments, boolean force,
                     SessionSettings sessionSettings, BaseRunnable callback) {
        this.manager = manager;
        this.newWeight = newWeight;
        this.newState = newState;
        this.spec = spec;
        this.snapshot = snapshot;
        this.eligibleExperiments = eligibleExperiments;
        this.force = force;
        this.sessionSettings = sessionSettings;
        this.callback = callback;
    }

    @Override
    public void run() {
        synchronized (manager) {
            SpecState current = manager.getCurrentState();
            // Replaces when nothing is stored, when the stored weight is at most the new one
            // (equal weights go to the new state), or when shouldReplace allows it; e.g. stored
            // weight 5 and new weight 3 is refused unless shouldReplace says yes.
            if (current == null || current.getConfig().getWeight() <= newWeight
                    || StateManager.shouldReplace(current, newState)) {
                // The state is stored before processEvent runs with it.
                manager.activeStore.setState(newState);
                manager.processEvent(spec, snapshot, newState, eligibleExperiments, force, sessionSettings);
            } else {
                Logger.debug(StateManager.TAG, "stronger state stored meanwhile");
            }
        }
        // The callback runs whether or not the state was taken, and after the lock is released.
        if (callback != null) {
            callback.run();
        }
    }
}
