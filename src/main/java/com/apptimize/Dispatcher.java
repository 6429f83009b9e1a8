/*
 * Hands each task to the executor given at construction, logging its kind and tag first, so the
 * caller never runs the task itself.
 */
package com.apptimize;

import java.util.concurrent.Executor;

/** Runs the multi-process channel's follow-up tasks off the caller's thread, each logged with its kind. */
class Dispatcher {
    private static final String TAG = Dispatcher.class.getSimpleName();
    private final Executor executor;

    Dispatcher(Executor executor) {
        this.executor = executor;
    }

    void dispatch(final DispatchKind kind, final BaseRunnable task) {
        Logger.debug(TAG, kind + ": " + task.getTag());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A RuntimeException from the task is logged with its kind and tag instead of
                // escaping into the executor's thread.
                try {
                    task.run();
                } catch (RuntimeException exception) {
                    Logger.error(TAG, kind + " task failed: " + task.getTag(), exception);
                }
            }
        });
    }
}
