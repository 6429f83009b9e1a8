/*
 * Each handler gets the command's JSON object as it arrived, while refresh takes no argument;
 * implementations decide what each command changes.
 */
package com.apptimize;

import org.json.JSONObject;

/** Takes the dashboard's commands that EventDispatcher.handleCommand passes on. */
interface CommandListener {
    void refresh();

    void handleOverride(JSONObject command);

    void handleOverrideRemoval(JSONObject command);

    void handleVariableOverride(JSONObject command);

    void handleStatusChange(JSONObject command);

    void handleUpdate(JSONObject command);

    void handleRequest(JSONObject command);
}
