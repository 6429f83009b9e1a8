package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the current activity and the foreground: the app goes to the background when its last started activity stops.
 */
class ActivityMonitor {
    // started and not yet stopped; guarded by this
    final Set<Activity> activities = new HashSet<Activity>();
    private final List<ActivityLifecycleListener> listeners = new CopyOnWriteArrayList<ActivityLifecycleListener>();
    private WeakReference<Activity> current = new WeakReference<Activity>(null);
    private boolean foreground;

    ActivityMonitor(Context context) {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new ActivityLifecycleTracker(this));
    }

    void addListener(ActivityLifecycleListener listener) {
        listeners.add(listener);
    }

    synchronized Activity getCurrentActivity() {
        return current.get();
    }

    /** Whether the app is in the foreground. */
    synchronized boolean isActive() {
        return foreground;
    }

    void trackActivity(Activity activity) {
        boolean cameForward;
        synchronized (this) {
            activities.add(activity);
            cameForward = !foreground;
            foreground = true;
        }
        if (cameForward) {
            notifyAppChanged();
        }
    }

    void onActivityVisible(Activity activity) {
        synchronized (this) {
            current = new WeakReference<Activity>(activity);
        }
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityResumed(activity);
        }
    }

    void onActivityHidden(Activity activity) {
        synchronized (this) {
            if (current.get() == activity) {
                current = new WeakReference<Activity>(null);
            }
        }
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityPaused(activity);
        }
    }

    /** The last started activity stopped; unless the app is already in the background, it goes there now. */
    void onAllActivitiesStopped(boolean alreadyInBackground) {
        if (alreadyInBackground) {
            return;
        }
        synchronized (this) {
            foreground = false;
        }
        notifyAppChanged();
    }

    private void notifyAppChanged() {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onAppChanged();
        }
    }
}
