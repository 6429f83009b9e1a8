/*
 * Wraps a deferred StateManager call as a BaseRunnable: run passes every captured argument to
 * applyIfNewer and then runs the optional callback. The callback runs only after applyIfNewer
 * returns, and not at all if it throws.
 */
package com.apptimize;

import java.util.Set;

/**
 * After cached resources are loaded: re-runs allocation for the cached spec if it is still current, then the callback.
 */
final class ApplyIfNewerTask extends BaseRunnable {
    private final StateManager manager;
    private final BaseConfig target;
    private final ExperimentSnapshot result;
    private final SpecState state;
    private final Set<Long> eligibleExperiments;
    private final boolean force;
    private final SessionSettings sessionSettings;
    private final BaseRunnable callback;

    ApplyIfNewerTask(StateManager manager, BaseConfig target, ExperimentSnapshot result, SpecState state,
                     Set<Long> eligibleExperiments, boolean force, SessionSettings sessionSettings, BaseRunnable callback) {
        this.manager = manager;
        this.target = target;
        this.result = result;
        this.state = state;
        this.eligibleExperiments = eligibleExperiments;
        this.force = force;
        this.sessionSettings = sessionSettings;
        this.callback = callback;
    }

    @Override
    public void run() {
        manager.applyIfNewer(target, result, state, eligibleExperiments, force, sessionSettings);
        // A null callback is allowed; in that case only applyIfNewer runs.
        if (callback != null) {
            callback.run();
        }
    }
}
