/*
 * Running it only schedules an AttachActivityCallback, built from this runnable, on the scheduler
 * it holds.
 */
package com.apptimize;

class EditorOpenRunnable extends BaseRunnable {

    final ScreenshotManager screenshotManager;

    final ActivityScheduler scheduler;

    EditorOpenRunnable(ScreenshotManager screenshotManager,ActivityScheduler scheduler) {
        this.screenshotManager = screenshotManager;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        scheduler.schedule(new AttachActivityCallback(this));
    }
}
