package com.apptimize;

class ActivityRetryRunnable extends BaseRunnable {

    final ActivityCheckRunnable owner;

    ActivityRetryRunnable(ActivityCheckRunnable activitycheckrunnable) {
        owner = activitycheckrunnable;
    }

    @Override
    public void run() {
        owner.owner.checkActivity(owner.expectedActivity);
    }
}
