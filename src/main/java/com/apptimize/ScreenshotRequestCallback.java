/*
 * Receives the activity the scheduler chooses and hands it to the screenshot manager for capture.
 */
package com.apptimize;

import android.app.Activity;

class ScreenshotRequestCallback
extends ActivityCallback {

  final ScreenshotRequestRunnable runnable;

  ScreenshotRequestCallback(ScreenshotRequestRunnable runnable) {
    this.runnable = runnable;
  }

  @Override
  public void onActivity(Activity activity) {
    runnable.screenshotManager.processActivity(activity);
  }

}
