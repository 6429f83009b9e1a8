package com.apptimize;

import android.app.Activity;

/**
 * Work that an ActivityScheduler runs on the main thread against the current Activity.
 */
abstract class ActivityCallback {
    private final String description = TraceWriter.describeClass(this);

    public abstract void onActivity(Activity activity);

    public String getDescription() {
        return description;
    }
}
