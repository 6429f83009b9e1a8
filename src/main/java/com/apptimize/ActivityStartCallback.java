/*
 * Hands each activity it receives to the screenshot manager for capture, so an activity start
 * leads straight to a screenshot of that activity.
 */
package com.apptimize;

import android.app.Activity;

class ActivityStartCallback extends ActivityCallback {
    final ScreenshotManager screenshotManager;
    ActivityStartCallback(ScreenshotManager screenshotManager) {
        this.screenshotManager = screenshotManager;
    }
    @Override
    public void onActivity(Activity activity) {
        screenshotManager.captureActivity(activity);
    }
}
