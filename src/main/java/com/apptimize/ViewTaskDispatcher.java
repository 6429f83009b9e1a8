package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The main-thread queue of view work: reads of current values run first, then the apply task of each view (the
 * latest per view), then the value updates those posted.
 */
class ViewTaskDispatcher {
    private static final String TAG = ViewTaskDispatcher.class.getSimpleName();

    private final Handler handler;
    private final List<BaseRunnable> reads = new ArrayList<BaseRunnable>();
    private final Map<View, BaseRunnable> applies = new LinkedHashMap<View, BaseRunnable>();
    private final List<BaseRunnable> updates = new ArrayList<BaseRunnable>();
    private boolean scheduled;

    private final Runnable drainTask = new Runnable() {
        @Override
        public void run() {
            drain();
        }
    };

    ViewTaskDispatcher() {
        this(new Handler(Looper.getMainLooper()));
    }

    ViewTaskDispatcher(Handler handler) {
        this.handler = handler;
    }

    /** A snapshot of the views is about to be taken: runs the queued work first, when on the main thread. */
    void beginSnapshot() {
        if (Looper.myLooper() == handler.getLooper()) {
            drain();
        }
    }

    /** Values are about to be written back: runs the queued reads first, so the values are current. */
    void beginApply() {
        if (Looper.myLooper() == handler.getLooper()) {
            runAll(take(reads));
        }
    }

    /** Runs a binding task on the main thread, later. */
    void post(BaseRunnable task) {
        handler.post(task);
    }

    void postRead(BaseRunnable task) {
        synchronized (this) {
            reads.add(task);
        }
        schedule();
    }

    void postApply(View view, BaseRunnable task) {
        synchronized (this) {
            applies.remove(view);
            applies.put(view, task);
        }
        schedule();
    }

    void postUpdate(View view, BaseRunnable task) {
        synchronized (this) {
            updates.add(task);
        }
        schedule();
    }

    private synchronized void schedule() {
        if (!scheduled) {
            scheduled = true;
            handler.post(drainTask);
        }
    }

    private synchronized List<BaseRunnable> take(List<BaseRunnable> queue) {
        List<BaseRunnable> batch = new ArrayList<BaseRunnable>(queue);
        queue.clear();
        return batch;
    }

    /** Runs the queues in their order until all are empty. */
    void drain() {
        while (true) {
            List<BaseRunnable> batch;
            synchronized (this) {
                if (!reads.isEmpty()) {
                    batch = take(reads);
                } else if (!applies.isEmpty()) {
                    batch = new ArrayList<BaseRunnable>(applies.values());
                    applies.clear();
                } else if (!updates.isEmpty()) {
                    batch = take(updates);
                } else {
                    scheduled = false;
                    return;
                }
            }
            runAll(batch);
        }
    }

    private static void runAll(List<BaseRunnable> batch) {
        for (BaseRunnable task : batch) {
            try {
                task.run();
            } catch (RuntimeException e) {
                Logger.error(TAG, task.getTag(), e);
            }
        }
    }
}
