/*
 * Forwards each activity callback it receives to the screenshot manager's processActivity and
 * keeps no state of its own.
 */
package com.apptimize;

import android.app.Activity;

class ActivityStartHandler
extends ActivityCallback {

  final ScreenshotManager manager;

  ActivityStartHandler(ScreenshotManager manager) {
    this.manager = manager;
  }

  @Override
  public void onActivity(Activity activity) {
    manager.processActivity(activity);
  }

}
