/*
 * When run, hands its wrapped runnable to the scheduler's runTask, which decides how the runnable
 * executes.
 */
package com.apptimize;

class RunnableDispatch extends BaseRunnable {

    final ActivityScheduler owner;

    final BaseRunnable runnable;

    RunnableDispatch(ActivityScheduler scheduler,BaseRunnable runnable) {
        owner = scheduler;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        owner.runTask(runnable);
    }
}
