/*
 * Runs on an activity callback and points the manager's tracker key and current state at that
 * activity. A tracked activity uses its stored state; an untracked one uses a null state.
 */
package com.apptimize;

import android.app.Activity;

class ActivityResumeHandler
extends ActivityCallback {

  final ExperimentManager manager;

  ActivityResumeHandler(ExperimentManager manager) {
    this.manager = manager;
  }

  @Override
  public void onActivity(Activity activity) {
    if (manager.isTracked(activity)) {
      Constants.markKnown();
      manager.tracker.setCurrent(manager.stateFor(activity).key());
      manager.updateCurrent(manager.stateFor(activity), ViewMeasures.forActivity(activity));
      // In mode 0 a tracked activity stops here. Any other mode also runs the untracked path
      // below, which overwrites the tracker key and current state.
      if (ExperimentManager.mode == 0) {
        return;
      }
    }
    Constants.markUnknown();
    manager.tracker.setCurrent(manager.currentKey(activity));
    manager.updateCurrent(null, ViewMeasures.forActivity(activity));
  }

}
