package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** EventDispatcher's side of its MessageConnection: says who connects, hands commands to handleCommand, unpairs on a lost link. */
class ConnectionCallback {
    private static final String TAG = ConnectionCallback.class.getSimpleName();
    final EventDispatcher dispatcher;

    // The second argument is a constructor tag and is not used.
    ConnectionCallback(EventDispatcher dispatcher, Object tag) {
        this.dispatcher = dispatcher;
    }

    // A new link is up: it is not paired yet; tells the endpoint which app and device this is.
    void onOpen() {
        dispatcher.setPaired(false);
        try {
            JSONObject hello = new JSONObject();
            hello.put("appKey", dispatcher.appKey);
            hello.put("deviceId", dispatcher.deviceId);
            hello.put("appVersion", dispatcher.appVersion);
            dispatcher.transport.send(hello);
        } catch (JSONException exception) {
            Logger.warn(TAG, "hello not sent", exception);
        }
    }

    void onMessage(JSONObject command) {
        dispatcher.handleCommand(command, dispatcher.config);
    }

    // The link is gone (closed, reset or lost): a new one has to pair again.
    void onClose() {
        dispatcher.setPaired(false);
    }
}
