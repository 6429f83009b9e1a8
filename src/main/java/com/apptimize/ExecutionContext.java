package com.apptimize;

import android.os.Looper;

/**
 * Where and when the SDK's stateful parts may work: the SDK thread, readiness, the link to the other processes, uploads.
 */
class ExecutionContext {

    private static final String TAG = ExecutionContext.class.getSimpleName();

    private final ApptimizeOptions options;
    private volatile boolean ready = true;
    private volatile boolean connected = false;

    ExecutionContext(ApptimizeOptions options) {
        this.options = options;
    }

    // Warns when state meant for the SDK thread is touched from another thread.
    void checkThread() {
        if (!SdkThread.isSdkThread()) {
            Logger.warn(TAG, "not on the SDK thread: " + Thread.currentThread().getName());
        }
    }

    // Warns when stored data is read on the main thread.
    void checkState() {
        if (Looper.getMainLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
            Logger.warn(TAG, "stored data read on the main thread");
        }
    }

    // Whether this process may apply shared state itself.
    boolean isReady() {
        return ready;
    }

    void setReady(boolean ready) {
        this.ready = ready;
    }

    // Whether the link to the SDK's other processes is up.
    boolean isConnected() {
        return connected;
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }

    // Whether events may be uploaded.
    boolean isEnabled() {
        return options == null || options.isEnabled();
    }
}
