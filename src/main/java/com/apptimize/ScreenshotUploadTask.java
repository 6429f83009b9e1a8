/*
 * Builds screenshot JSON with the next attempt number and dispatches it. The manager's attempt
 * count advances only after a non-null result is sent.
 */
package com.apptimize;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

class ScreenshotUploadTask extends BaseRunnable {
    final ScreenshotManager manager;
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;

    ScreenshotUploadTask(ScreenshotManager manager, Bitmap shotBitmap, JSONArray viewHierarchy) {
        this.manager = manager;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;
    }

    @Override public void run() {
        try {
            // Computed locally, so a null result or a RetryableException leaves attemptCount
            // unchanged. For example, a count of 2 tries attempt 3 and stays at 2 on failure.
            int attemptCount = manager.attemptCount + 1;
            JSONObject screenshot = manager.buildScreenshotJson(shotBitmap, manager.screenshotConfig, attemptCount, viewHierarchy);
            if (screenshot != null) {
                manager.dispatchMessage(screenshot);
                manager.attemptCount = attemptCount;
            }
        } catch (RetryableException e) {
            // A retryable failure calls the retry policy's delay with 200.
            manager.retryPolicy.delay(200L);
        }
    }
}
