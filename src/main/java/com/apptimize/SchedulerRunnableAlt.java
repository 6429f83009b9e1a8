package com.apptimize;

class SchedulerRunnableAlt extends BaseRunnable {

    final ScreenshotManager screenshotManager;

    final ActivityScheduler scheduler;

    SchedulerRunnableAlt(ScreenshotManager screenshotmanager,ActivityScheduler scheduler1) {
        screenshotManager = screenshotmanager;
        scheduler = scheduler1;
    }

    @Override
    public void run() {
        scheduler.schedule(new ActivityStopHandler(this));
    }
}
