package com.apptimize;

import java.util.concurrent.Executor;

/**
 * Runs posted tasks on one executor (the thread that an ImageLoader's callbacks go to).
 */
class TaskRunner {
    private final Executor executor;

    TaskRunner(Executor executor) {
        this.executor = executor;
    }

    void post(BaseRunnable task) {
        executor.execute(task);
    }
}
