package com.apptimize;

import org.json.JSONObject;

/**
 * A stored event: its row id in the events table and its JSON.
 */
class Item {
    private final long id;
    private final JSONObject json;

    Item(long id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    long getId() {
        return id;
    }

    JSONObject getJson() {
        return json;
    }
}
