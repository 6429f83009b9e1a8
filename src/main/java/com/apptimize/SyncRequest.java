/*
 * Builds a sync event that lists stored item ids and carries the items as JSON. Setters return
 * this for chaining and turn null into an empty collection, and build copies ids and items, so
 * setter calls made after it do not change the built event.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request that tells the server which stored {@link Item}s are genuine, with the items themselves.
 */
class SyncRequest extends Request<SyncRequest, EventBase> {
    private Set<Long> ids = Collections.emptySet();
    private List<Item> items = Collections.emptyList();

    private SyncRequest() {
        super(null);
    }

    static SyncRequest create() {
        return new SyncRequest();
    }

    /**
     * The set is kept without a copy until build, so changes made to it before then show up in the
     * event.
     */
    SyncRequest setIds(Set<Long> ids) {
        this.ids = ids != null ? ids : Collections.<Long>emptySet();
        return this;
    }

    SyncRequest setItems(List<Item> items) {
        this.items = items != null ? items : Collections.<Item>emptyList();
        return this;
    }

    // The auth of the request itself.
    SyncRequest setRequestAuth(String auth) {
        return setAuth(auth);
    }

    @Override
    protected SyncRequest self() {
        return this;
    }

    @Override
    EventBase build() {
        final List<Long> syncIds = new ArrayList<Long>(ids);
        final List<Item> syncItems = new ArrayList<Item>(items);
        return new EventBase(this) {
            @Override
            protected void writeKey(JSONObject out) throws JSONException {
                out.put("kind", "sync");
            }

            @Override
            protected void writeTo(JSONObject out) throws JSONException {
                // Ids go out as a JSON array in the copied set's iteration order, and items in
                // list order, each through getJson.
                out.put("ids", new JSONArray(syncIds));
                out.put("items", itemsToJson(syncItems));
            }
        };
    }

    static JSONArray itemsToJson(List<Item> items) {
        JSONArray array = new JSONArray();
        for (Item item : items) {
            array.put(item.getJson());
        }
        return array;
    }
}
