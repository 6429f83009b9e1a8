/*
 * Queues a runnable on a Handler's thread and tells the caller whether the Handler accepted it.
 */
package com.apptimize;

import android.os.Handler;

/**
 * Posts runnables to a Handler's thread.
 */
class ThreadRunner {
    private static final String TAG = ThreadRunner.class.getSimpleName();

    static boolean post(Handler handler, Runnable runnable) {
        boolean posted = handler.post(runnable);
        // Handler.post returns false when its looper is quitting, and the runnable is then
        // dropped.
        if (!posted) {
            Logger.warn(TAG, "cannot post " + TraceWriter.describeClass(runnable));
        }
        return posted;
    }
}
