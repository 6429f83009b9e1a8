/*
 * Runs on the given looper's thread and passes each incoming Message to the
 * MultiProcessBroadcaster method chosen by its what code; codes 1 to 6 match those MessengerBase
 * documents, and any other code is logged as a warning and then left to the base Handler.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** The service's handler: passes each client message to MultiProcessBroadcaster by its code. */
class MessageHandler extends Handler {
    private static final String TAG = MessageHandler.class.getSimpleName();
    final MultiProcessBroadcaster broadcaster;

    MessageHandler(MultiProcessBroadcaster broadcaster, Looper looper) {
        super(looper);
        this.broadcaster = broadcaster;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                broadcaster.onValueChanged(message);
                break;
            case 2:
                broadcaster.onRegister(message);
                break;
            case 3:
                broadcaster.onBroadcast(message);
                break;
            case 4:
                broadcaster.onElect(message);
                break;
            case 5:
                broadcaster.onLeaderRelease(message);
                break;
            case 6:
                // Code 6 needs nothing from the message, so the message itself is not passed on.
                broadcaster.shutdown();
                break;
            default:
                Logger.warn(TAG, "unknown message " + message.what);
                super.handleMessage(message);
        }
    }
}
