package com.apptimize;

class SchedulerRunnable extends BaseRunnable {

    final ScreenshotManager screenshotManager;

    final ActivityScheduler scheduler;

    SchedulerRunnable(ScreenshotManager screenshotmanager,ActivityScheduler scheduler1) {
        screenshotManager = screenshotmanager;
        scheduler = scheduler1;
    }

    @Override
    public void run() {
        scheduler.schedule(new ActivityPauseHandler(this));
    }
}
