package com.apptimize;

import android.app.Activity;

class ActivityLifecycleTracker implements ActivityLifecycleListener {
    final ActivityMonitor owner;

    private ActivityLifecycleTracker(ActivityMonitor owner) {
        this.owner = owner;
    }

    @Override
    public void handleActivityStart(Activity activity) {
        owner.trackActivity(activity);
        this.owner.onActivityVisible(activity);
    }

    @Override
    public void handleActivityStop(Activity activity) {
        owner.onActivityHidden(activity);
    }

    @Override
    public void handleActivityResume(Activity activity) {
        owner.onActivityVisible(activity);
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        handleActivityStart(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean empty;
        synchronized (owner) {
            if (!owner.activities.contains(activity)) {
                return;
            }

            owner.activities.remove(activity);
            empty = owner.activities.isEmpty();
        }

        if (empty) {
            owner.onAllActivitiesStopped(!owner.isActive());
        }
    }
}
