/*
 * Runnable that, when run, passes the stored activity to the screenshot manager's handleActivity,
 * so the call can be queued and carried out later.
 */
package com.apptimize;

import android.app.Activity;

class ActivityReadyTask extends BaseRunnable {
    final ScreenshotManager manager;
    final Activity activity;

    ActivityReadyTask(ScreenshotManager manager, Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    @Override public void run() {
        manager.handleActivity(activity);
    }
}
