package com.apptimize;

import android.app.Activity;

class ActivityPauseHandler
extends ActivityCallback {

  final SchedulerRunnable runnable;

  ActivityPauseHandler(SchedulerRunnable runnable) {
    this.runnable = runnable;
  }

  @Override
  public void onActivity(Activity activity) {
    runnable.screenshotManager.attachActivity(activity);
  }

}
