/*
 * Dispatches each reply, on the given looper, by its what code, either to the client or to the
 * client's Lifecycle listener; unknown codes are logged and passed on to Handler.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** A client's handler for the service's replies: version changes, relayed calls, election answers, acks, pauses. */
class ReplyHandler extends Handler {
    private static final String TAG = ReplyHandler.class.getSimpleName();
    final ServiceClient client;

    ReplyHandler(ServiceClient client, Looper looper) {
        super(looper);
        this.client = client;
    }

    @Override
    public void handleMessage(Message message) {
        // The listener is read once per message and may be null, in which case start and stop
        // replies do nothing.
        Lifecycle listener = client.listener;
        switch (message.what) {
            case 1:
                client.checkScheduledSync(message);
                break;
            case 2:
                client.handleSyncResponse(message);
                break;
            case 3:
                // Only arg1 equal to 1 starts the listener; any other value is only logged.
                if (message.arg1 == 1) {
                    if (listener != null) {
                        listener.onStart();
                    }
                } else {
                    Logger.debug(TAG, "another process leads the session");
                }
                break;
            case 4:
                Logger.debug(TAG, "registered with the service");
                break;
            case 5:
                if (listener != null) {
                    listener.onStop();
                }
                break;
            default:
                Logger.warn(TAG, "unknown reply " + message.what);
                super.handleMessage(message);
        }
    }
}
