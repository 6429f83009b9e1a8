/*
 * Deferred call that passes one JSON message to the editor message handler's handleMessage when
 * run.
 */
package com.apptimize;

import org.json.JSONObject;

class MessageDispatchTask extends BaseRunnable {
    final EditorMessageHandler handler;
    final JSONObject message;

    MessageDispatchTask(EditorMessageHandler handler, JSONObject message) {
        this.handler = handler;
        this.message = message;
    }

    @Override public void run() {
        handler.handleMessage(message);
    }
}
