package com.apptimize;

/**
 * Tells the state listeners that the state changed in another process (main thread).
 */
final class ChangeTask extends BaseRunnable {
    private final StateManager manager;

    ChangeTask(StateManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        for (StateListener listener : manager.callbacks) {
            listener.onStateChanged();
        }
    }
}
