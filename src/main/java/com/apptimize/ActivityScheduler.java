package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Main-thread scheduler: runs tasks there, and activity callbacks against the current Activity once there is one.
 */
class ActivityScheduler implements ActivityLifecycleListener {
    static final Handler handler = new Handler(Looper.getMainLooper());

    // the thread running a scheduled task, while it runs
    volatile Thread runningThread;
    private final ActivityMonitor monitor;
    private final List<ActivityCallback> pending = new ArrayList<ActivityCallback>();

    ActivityScheduler(ActivityMonitor monitor) {
        this.monitor = monitor;
        monitor.addListener(this);
        StateResetter.register(new Runnable() {
            @Override
            public void run() {
                clearPending();
            }
        });
    }

    /** Runs the callback on the main thread with the current activity, or once an activity is current. */
    void schedule(ActivityCallback callback) {
        synchronized (pending) {
            pending.add(callback);
        }
        Activity activity = monitor.getCurrentActivity();
        if (activity != null) {
            new ActivityCheckRunnable(this, activity).run();
        }
    }

    Activity getCurrentActivity() {
        return monitor.getCurrentActivity();
    }

    void post(ActivityCallback callback) {
        schedule(callback);
    }

    /** Runs the task on the main thread, later. */
    void schedule(BaseRunnable runnable) {
        ThreadRunner.post(handler, new RunnableDispatch(this, runnable));
    }

    /** Runs the task now when on the main thread, else posts it there. */
    void runTask(BaseRunnable runnable) {
        RunnableWrapper wrapper = new RunnableWrapper(this, runnable);
        if (Looper.myLooper() == handler.getLooper()) {
            new TrackedRunnable(wrapper).run();
        } else {
            wrapper.run();
        }
    }

    /**
     * On the main thread: runs the waiting callbacks if the expected activity is still the current one, each unless
     * the kill switch is set.
     */
    void checkActivity(Activity expected) {
        if (expected != monitor.getCurrentActivity()) {
            return;
        }
        List<ActivityCallback> callbacks;
        synchronized (pending) {
            callbacks = new ArrayList<ActivityCallback>(pending);
            pending.clear();
        }
        for (ActivityCallback callback : callbacks) {
            new GuardedActivityCallback(Apptimize.guard, new ActivityTaskRunnable(this, callback, expected)).run();
        }
    }

    void clearPending() {
        synchronized (pending) {
            pending.clear();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        synchronized (pending) {
            if (pending.isEmpty()) {
                return;
            }
        }
        new ActivityCheckRunnable(this, activity).run();
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onAppChanged() {
    }
}
