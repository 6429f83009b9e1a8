/*
 * Wraps an activity callback in two ways. As a runnable, it calls the callback with the activity
 * captured at construction, with tracing around the call when a trace writer is current. As an
 * activity task, it calls the callback with the activity it is given, without tracing.
 */
package com.apptimize;

import android.app.Activity;

class ActivityTaskRunnable extends BaseRunnable implements ActivityTask {

    final ActivityScheduler owner;

    final ActivityCallback taskToRun;

    final Activity expectedActivity;

    ActivityTaskRunnable(ActivityScheduler scheduler,ActivityCallback taskToRun,Activity activity) {
        owner = scheduler;
        this.taskToRun = taskToRun;
        expectedActivity = activity;
    }

    @Override
    public void run() {
        try {
            if(TraceWriter.current != null) {
                TraceWriter.current.traceRequest(taskToRun);
            }
            taskToRun.onActivity(expectedActivity);
            return;
        }finally {
            if(TraceWriter.current != null) {
                TraceWriter.current.endTrace();
            }
        }
    }

    @Override
    public void run(Activity activity) {
        taskToRun.onActivity(activity);
    }
}
