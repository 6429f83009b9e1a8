package com.apptimize;

class RunnableWrapper extends BaseRunnable {

    final ActivityScheduler owner;

    final BaseRunnable runnable;

    RunnableWrapper(ActivityScheduler scheduler,BaseRunnable baserunnable) {
        owner = scheduler;
        runnable = baserunnable;
    }

    @Override
    public void run() {
        ThreadRunner.post(ActivityScheduler.handler,new TrackedRunnable(this));
    }
}
