package com.apptimize;

import android.os.Message;

/** Sends a client's value message to the service on the client's queue. */
class SendEventTask extends BaseRunnable {
    final ServiceClient client;
    final Message message;

    SendEventTask(ServiceClient client, Message message) {
        this.client = client;
        this.message = message;
    }

    @Override
    public void run() {
        client.sendMessage(message);
    }
}
