package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;

class ActivityShotRunnable extends BaseRunnable {

    final ScreenshotManager screenshotManager;

    final Activity activity;

    final Bitmap shotBitmap;

    final JSONArray viewHierarchy;

    ActivityShotRunnable(ScreenshotManager screenshotmanager,Activity activity1,Bitmap bitmap,JSONArray jsonarray) {
        screenshotManager = screenshotmanager;
        activity = activity1;
        shotBitmap = bitmap;
        viewHierarchy = jsonarray;
    }

    @Override
    public void run() {
        screenshotManager.processScreenshot(activity,shotBitmap,viewHierarchy,false);
    }
}
