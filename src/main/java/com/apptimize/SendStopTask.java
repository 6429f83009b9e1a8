package com.apptimize;

import android.os.Message;

/** Sends a client's stop to the service on the client's queue. */
class SendStopTask extends SendEventTask {

    SendStopTask(ServiceClient client, Message message) {
        super(client, message);
    }
}
