package com.apptimize;

import android.app.Activity;

/**
 * A task that runs on its own or against an Activity.
 */
interface ActivityTask extends Runnable {
    void run(Activity activity);
}
