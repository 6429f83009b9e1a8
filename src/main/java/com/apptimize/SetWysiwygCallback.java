/*
 * Calls setWysiwyg on the message handler's experiment manager for the given activity, passing
 * JSON data that was fixed when the callback was constructed.
 */
package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

class SetWysiwygCallback extends ActivityCallback {
    final JSONObject setWysiwygData;
    final EditorMessageHandler messageHandler;
    SetWysiwygCallback(EditorMessageHandler messageHandler, JSONObject setWysiwygData) {
        this.messageHandler = messageHandler;
        this.setWysiwygData = setWysiwygData;
    }
    @Override
    public void onActivity(Activity activity) {
        messageHandler.experimentManager.setWysiwyg(activity, setWysiwygData);
    }
}
