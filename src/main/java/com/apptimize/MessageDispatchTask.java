package com.apptimize;

import org.json.JSONObject;

class MessageDispatchTask extends BaseRunnable {
    final MessageHandler2 handler;
    final JSONObject message;

    MessageDispatchTask(MessageHandler2 handler, JSONObject message) {
        this.handler = handler;
        this.message = message;
    }

    @Override public void run() {
        handler.handleMessage(message);
    }
}
