/*
 * Runs the scheduler's activity check for the activity that its owning check task captured,
 * reaching both through that owner.
 */
package com.apptimize;

class ActivityRetryRunnable extends BaseRunnable {

    final ActivityCheckRunnable owner;

    ActivityRetryRunnable(ActivityCheckRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.checkActivity(owner.expectedActivity);
    }
}
