/*
 * Holds an activity, a captured bitmap and that activity's view-hierarchy JSON so screenshot
 * processing can run later on whatever thread runs this task. The final argument passed to
 * processing is always false here.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;

class ActivityShotRunnable extends BaseRunnable {

    final ScreenshotManager screenshotManager;

    final Activity activity;

    final Bitmap shotBitmap;

    final JSONArray viewHierarchy;

    ActivityShotRunnable(ScreenshotManager screenshotManager,Activity activity,Bitmap shotBitmap,JSONArray viewHierarchy) {
        this.screenshotManager = screenshotManager;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;
    }

    @Override
    public void run() {
        screenshotManager.processScreenshot(activity,shotBitmap,viewHierarchy,false);
    }
}
