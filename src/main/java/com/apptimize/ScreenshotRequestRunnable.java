/*
 * Asks the activity scheduler for the current activity, through a callback that passes it on to
 * the screenshot manager's capture step.
 */
package com.apptimize;

class ScreenshotRequestRunnable extends BaseRunnable {

    final ScreenshotManager screenshotManager;

    final ActivityScheduler scheduler;

    ScreenshotRequestRunnable(ScreenshotManager screenshotManager,ActivityScheduler scheduler) {
        this.screenshotManager = screenshotManager;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        scheduler.schedule(new ScreenshotRequestCallback(this));
    }
}
