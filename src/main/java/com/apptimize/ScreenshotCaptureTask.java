package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * Passes the activity and the captured bitmap to the screenshot manager with a null view hierarchy
 * and true as the final argument. ScreenshotMessageTask makes the same call with a hierarchy and
 * false.
 */
class ScreenshotCaptureTask extends BaseRunnable {
    final ScreenshotManager manager;
    final Activity activity;
    final Bitmap shotBitmap;

    ScreenshotCaptureTask(ScreenshotManager manager, Activity activity, Bitmap shotBitmap) {
        this.manager = manager;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
    }

    @Override public void run() {
        manager.processScreenshot(activity, shotBitmap, null, true);
    }
}
