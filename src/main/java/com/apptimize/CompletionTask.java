package com.apptimize;

/**
 * Ends an apply of a cached snapshot: runs the caller's callback.
 */
final class CompletionTask extends BaseRunnable {
    private final StateManager manager;
    private final BaseRunnable callback;

    CompletionTask(StateManager manager, BaseRunnable callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void run() {
        Logger.verbose(StateManager.TAG, "cached snapshot applied: " + manager.getKnownIds());
        if (callback != null) {
            callback.run();
        }
    }
}
