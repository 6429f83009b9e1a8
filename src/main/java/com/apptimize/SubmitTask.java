package com.apptimize;

/**
 * Runs a task handed to an {@link AsyncExecutor} and logs what it throws.
 */
class SubmitTask extends BaseRunnable {
    final AsyncExecutor owner;
    final BaseRunnable runnable;

    SubmitTask(AsyncExecutor owner, BaseRunnable runnable) {
        this.owner = owner;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        try {
            runnable.run();
        } catch (Throwable t) {
            Logger.error(AsyncExecutor.TAG, runnable.getTag(), t);
        }
    }
}
