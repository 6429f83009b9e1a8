/*
 * Forwards Android activity lifecycle callbacks to an ActivityMonitor. A start registers the
 * activity with the monitor and marks it visible, and a resume marks it visible again. A stop
 * marks it hidden, removes it from the monitor's activities collection and, when that leaves the
 * collection empty, reports that all activities have stopped. The created, destroyed, paused and
 * save-state callbacks do nothing.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    final ActivityMonitor owner;

    ActivityLifecycleTracker(ActivityMonitor owner) {
        this.owner = owner;
    }

    public void handleActivityStart(Activity activity) {
        owner.trackActivity(activity);
        this.owner.onActivityVisible(activity);
    }

    public void handleActivityStop(Activity activity) {
        owner.onActivityHidden(activity);
    }

    public void handleActivityResume(Activity activity) {
        owner.onActivityVisible(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        handleActivityStart(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        handleActivityResume(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        handleActivityStop(activity);
        boolean empty;
        // The membership check, removal and emptiness test run under the monitor's lock, so other
        // code locking the monitor sees them as one step; the all-stopped callback runs after the
        // lock is released.
        synchronized (owner) {
            if (!owner.activities.contains(activity)) {
                // An activity that is not in the collection returns here, so only the stop that
                // removes the last tracked activity reports that all have stopped.
                return;
            }

            owner.activities.remove(activity);
            empty = owner.activities.isEmpty();
        }

        if (empty) {
            // The callback receives the negation of the monitor's isActive flag.
            owner.onAllActivitiesStopped(!owner.isActive());
        }
    }
}
