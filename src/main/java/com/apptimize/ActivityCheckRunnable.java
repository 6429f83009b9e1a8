/*
 * When run, posts a retry task to the scheduler's shared handler, so the activity check happens
 * later on that handler instead of inline.
 */
package com.apptimize;

import android.app.Activity;

class ActivityCheckRunnable extends BaseRunnable {

    final ActivityScheduler owner;

    final Activity expectedActivity;

    ActivityCheckRunnable(ActivityScheduler scheduler,Activity activity) {
        owner = scheduler;
        expectedActivity = activity;
    }

    @Override
    public void run() {
        ThreadRunner.post(ActivityScheduler.handler,new ActivityRetryRunnable(this));
    }
}
