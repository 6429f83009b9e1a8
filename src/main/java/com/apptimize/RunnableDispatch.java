package com.apptimize;

class RunnableDispatch extends BaseRunnable {

    final ActivityScheduler owner;

    final BaseRunnable runnable;

    RunnableDispatch(ActivityScheduler scheduler,BaseRunnable baserunnable) {
        owner = scheduler;
        runnable = baserunnable;
    }

    @Override
    public void run() {
        owner.runTask(runnable);
    }
}
