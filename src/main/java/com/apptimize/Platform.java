package com.apptimize;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The app and OS the SDK runs in: versions, and posting work to the main thread or the SDK thread.
 */
class Platform {

    private final Context context;
    private Handler mainHandler;

    Platform(Context context) {
        this.context = context;
    }

    String getAppVersion() {
        return DeviceAppUtils.getAppVersionName(context);
    }

    String getSdkVersion() {
        return DeviceAppUtils.getSdkVersion();
    }

    // Runs the task later on the main thread (MAIN) or else on the SDK thread.
    void post(ThreadKind kind, Runnable runnable) {
        if (kind == ThreadKind.MAIN) {
            mainHandler().post(runnable);
        } else {
            SdkThread.submit(runnable);
        }
    }

    private synchronized Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}
