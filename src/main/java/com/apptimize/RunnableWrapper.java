/*
 * When run, posts a TrackedRunnable built around itself onto the scheduler's shared handler
 * instead of running the wrapped work inline.
 */
package com.apptimize;

class RunnableWrapper extends BaseRunnable {

    final ActivityScheduler owner;

    final BaseRunnable runnable;

    RunnableWrapper(ActivityScheduler scheduler,BaseRunnable runnable) {
        owner = scheduler;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        ThreadRunner.post(ActivityScheduler.handler,new TrackedRunnable(this));
    }
}
