package com.apptimize;

import java.util.concurrent.TimeUnit;

/**
 * Runs one task after a delay; requests made before that run starts join it.
 */
class TaskScheduler {
    private final Runnable task;
    private boolean pending;

    TaskScheduler(Runnable task) {
        this.task = task;
    }

    synchronized void schedule(long delayMs) {
        if (pending) {
            return;
        }
        pending = true;
        SharedExecutors.scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (TaskScheduler.this) {
                    pending = false;
                }
                task.run();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }
}
