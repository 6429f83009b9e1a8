package com.apptimize;

class ScreenshotRequestRunnable extends BaseRunnable {

    final ScreenshotManager screenshotManager;

    final ActivityScheduler scheduler;

    ScreenshotRequestRunnable(ScreenshotManager screenshotmanager,ActivityScheduler scheduler1) {
        screenshotManager = screenshotmanager;
        scheduler = scheduler1;
    }

    @Override
    public void run() {
        scheduler.schedule(new ScreenshotRequestCallback(this));
    }
}
