package com.apptimize;

import java.net.URI;

/**
 * Log of the image downloads: writes each download and each failure to the SDK log.
 */
class OperationLog {
    private static final String TAG = OperationLog.class.getSimpleName();

    void recordLoaded(URI uri, int bytes, long millis) {
        Logger.debug(TAG, "loaded " + uri + " (" + bytes + " bytes, " + millis + " ms)");
    }

    void recordFailed(URI uri, Exception e) {
        Logger.warning(TAG, "failed " + uri, e);
    }
}
