package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs the uploader's work off the caller's thread, now or after a delay.
 */
class EventScheduler {
    private final ScheduledExecutorService executor = SharedExecutors.scheduler;

    ScheduledFuture<?> schedule(Runnable task, long delayMs) {
        return executor.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }
}
