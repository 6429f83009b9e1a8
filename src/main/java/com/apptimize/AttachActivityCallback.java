/*
 * Passes each activity it is given to the screenshot manager of the EditorOpenRunnable it was
 * built with.
 */
package com.apptimize;

import android.app.Activity;

class AttachActivityCallback
extends ActivityCallback {

  final EditorOpenRunnable runnable;

  AttachActivityCallback(EditorOpenRunnable runnable) {
    this.runnable = runnable;
  }

  @Override
  public void onActivity(Activity activity) {
    runnable.screenshotManager.attachActivity(activity);
  }

}
