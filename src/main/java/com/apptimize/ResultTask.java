package com.apptimize;

/**
 * Hands an allocation result to the state listeners (main thread).
 */
final class ResultTask extends BaseRunnable {
    private final StateManager manager;
    private final ExperimentSnapshot result;

    ResultTask(StateManager manager, ExperimentSnapshot result) {
        this.manager = manager;
        this.result = result;
    }

    @Override
    public void run() {
        for (StateListener listener : manager.callbacks) {
            listener.onResult(result);
        }
    }
}
