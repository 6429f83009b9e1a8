/*
 * Wraps a supplied ExecutorService and submits each BaseRunnable to it inside a SubmitTask that
 * also holds this executor.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;

public class AsyncExecutor {

    static final String TAG = AsyncExecutor.class.getSimpleName();

    private final ExecutorService executor;

    public AsyncExecutor(ExecutorService executor) { this.executor = executor; }

    public void execute(final BaseRunnable runnable) {
        executor.submit(new SubmitTask(this, runnable));
    }

}
