package com.apptimize;

import android.os.Message;

/** Sends a client's request to lead the session to the service on the client's queue. */
class SendStartEventsTask extends SendEventTask {

    SendStartEventsTask(ServiceClient client, Message message) {
        super(client, message);
    }
}
