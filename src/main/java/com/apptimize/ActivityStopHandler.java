package com.apptimize;

import android.app.Activity;

class ActivityStopHandler
extends ActivityCallback {

  final SchedulerRunnableAlt runnable;

  ActivityStopHandler(SchedulerRunnableAlt runnable) {
    this.runnable = runnable;
  }

  @Override
  public void onActivity(Activity activity) {
    runnable.screenshotManager.processActivity(activity);
  }

}
