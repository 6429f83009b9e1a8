/*
 * Keeps two executors for the whole process. Both use one factory that names each thread after
 * this class and marks it daemon, so pool threads never keep the process from exiting.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Thread pools shared by the whole SDK: one for background work, one for delayed work.
 */
final class SharedExecutors {

    private static final ThreadFactory daemonThreads = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, SharedExecutors.class.getSimpleName());
            thread.setDaemon(true);
            return thread;
        }
    };

    /**
     * Threads are made on demand and reused, and the pool ends idle ones after its keep-alive.
     */
    static final ExecutorService background = Executors.newCachedThreadPool(daemonThreads);

    /**
     * One thread runs every delayed task in turn, so a slow task holds back the ones after it.
     */
    static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(daemonThreads);

    private SharedExecutors() {
    }
}
