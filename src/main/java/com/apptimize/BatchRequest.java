/*
 * Builds a batch event. The setters fill count, ids and items and return this for chaining;
 * build() then yields an EventBase that writes kind "batch" as its key and the three fields as its
 * body.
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
 * Request that sends a batch of stored {@link Item}s with their count and the ids of the genuine ones.
 */
class BatchRequest extends Request<BatchRequest, EventBase> {
    private int count;
    /**
     * setIds and setItems turn null into these empty defaults, so build always has a collection to
     * copy.
     */
    private Set<Long> ids = Collections.emptySet();
    private List<Item> items = Collections.emptyList();

    private BatchRequest() {
        super(null);
    }

    static BatchRequest create() {
        return new BatchRequest();
    }

    BatchRequest setCount(int count) {
        this.count = count;
        return this;
    }

    BatchRequest setIds(Set<Long> ids) {
        this.ids = ids != null ? ids : Collections.<Long>emptySet();
        return this;
    }

    BatchRequest setItems(List<Item> items) {
        this.items = items != null ? items : Collections.<Item>emptyList();
        return this;
    }

    @Override
    protected BatchRequest self() {
        return this;
    }

    @Override
    EventBase build() {
        // The fields are snapshotted at build time, so the returned event keeps its own copies and
        // later setter calls on this builder do not change it. The Item objects themselves are
        // shared, not copied.
        final int batchCount = count;
        // The set becomes a list for JSONArray, so "ids" follows the set's iteration order.
        final List<Long> batchIds = new ArrayList<Long>(ids);
        final List<Item> batchItems = new ArrayList<Item>(items);
        return new EventBase(this) {
            @Override
            protected void writeKey(JSONObject out) throws JSONException {
                out.put("kind", "batch");
            }

            @Override
            protected void writeTo(JSONObject out) throws JSONException {
                out.put("count", batchCount);
                out.put("ids", new JSONArray(batchIds));
                // Items are written with SyncRequest's items helper.
                out.put("items", SyncRequest.itemsToJson(batchItems));
            }
        };
    }
}
