/*
 * Event holding PropertyMap items that the constructor copies from its builder into a new
 * ArrayList, so the event keeps its own list. writeTo emits the items as one JSON array through
 * PropertyMap.toJsonArray.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event carrying a list of property maps.
 */
class ListEvent extends EventBase
{
    public static ListEventBuilder<?> createFactory() {
        return new DefaultListEventBuilder(EventKind.LIST);
    }

    private final List<PropertyMap> items;

    @Override
    protected void writeTo(JSONObject out) throws JSONException {
        out.put("", PropertyMap.toJsonArray(items));
    }

    protected ListEvent(ListEventBuilder<?> builder) {
        super(builder);
        this.items = new ArrayList<PropertyMap>(ListEventBuilder.itemsOf(builder));
    }
}
