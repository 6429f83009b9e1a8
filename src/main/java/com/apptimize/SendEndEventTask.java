package com.apptimize;

import android.os.Message;

/** Sends a client's broadcast message to the service on the client's queue. */
class SendEndEventTask extends SendEventTask {

    SendEndEventTask(ServiceClient client, Message message) {
        super(client, message);
    }
}
