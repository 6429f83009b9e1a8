/*
 * Delays a call to the experiment manager's update until the task is run.
 */
package com.apptimize;

class ForwardingRunnable extends BaseRunnable {

    final ExperimentManager experimentManager;

    ForwardingRunnable(ExperimentManager manager) {
        experimentManager = manager;
    }

    @Override
    public void run() {
        experimentManager.update();
    }
}
