package com.apptimize;

import android.os.Message;

/** Sends a client's release of the session's lead to the service on the client's queue. */
class SendEndEventsTask extends SendEventTask {

    SendEndEventsTask(ServiceClient client, Message message) {
        super(client, message);
    }
}
