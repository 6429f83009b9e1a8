/*
 * Request that sends one stored item again: setItemId and setItem fill its state, and build
 * captures both into an event whose key is written as kind "item" and whose body carries the id
 * and the item's JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request that sends one stored {@link Item} again, under its id.
 */
class ItemRequest extends Request<ItemRequest, EventBase> {
    private long itemId;
    private Item item;

    private ItemRequest() {
        super(null);
    }

    static ItemRequest create() {
        return new ItemRequest();
    }

    ItemRequest setItemId(long itemId) {
        this.itemId = itemId;
        return this;
    }

    ItemRequest setItem(Item item) {
        this.item = item;
        return this;
    }

    @Override
    protected ItemRequest self() {
        return this;
    }

    @Override
    EventBase build() {
        // Values are copied into locals at build time, so setter calls after build do not change
        // an event already built. With no item, json is null, and org.json's put removes the key
        // for a null value, so the event then has no "item" field.
        final long id = itemId;
        final JSONObject json = item != null ? item.getJson() : null;
        return new EventBase(this) {
            @Override
            protected void writeKey(JSONObject out) throws JSONException {
                out.put("kind", "item");
            }

            @Override
            protected void writeTo(JSONObject out) throws JSONException {
                out.put("item_id", id);
                out.put("item", json);
            }
        };
    }
}
