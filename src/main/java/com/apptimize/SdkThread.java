package com.apptimize;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK's own thread: {@link #dispatch} runs a task there and waits for it, {@link #submit} hands it over.
 */
final class SdkThread {

    private static final String TAG = SdkThread.class.getSimpleName();

    private static volatile Thread sdkThread;

    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            sdkThread = thread;
            return thread;
        }
    });

    private SdkThread() {
    }

    static boolean isSdkThread() {
        return Thread.currentThread() == sdkThread;
    }

    // Runs the task on the SDK thread and returns when it is done; a task's unchecked exception reaches the caller.
    static void dispatch(Runnable runnable) {
        if (isSdkThread()) {
            runnable.run();
            return;
        }
        Future<?> future = executor.submit(runnable);
        try {
            future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    // Queues the task on the SDK thread; what it throws is logged.
    static void submit(final Runnable runnable) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    Logger.error(TAG, t.toString(), t);
                }
            }
        });
    }
}
