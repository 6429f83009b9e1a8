/*
 * Callback contract for activity resume and pause events and app-level changes.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityLifecycleListener {
    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onAppChanged();
}
