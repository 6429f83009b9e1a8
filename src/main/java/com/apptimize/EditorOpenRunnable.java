package com.apptimize;

class EditorOpenRunnable extends BaseRunnable {

    final ScreenshotManager screenshotManager;

    final ActivityScheduler scheduler;

    EditorOpenRunnable(ScreenshotManager screenshotmanager,ActivityScheduler scheduler1) {
        screenshotManager = screenshotmanager;
        scheduler = scheduler1;
    }

    @Override
    public void run() {
        scheduler.schedule(new AttachActivityCallback(this));
    }
}
