/*
 * Builds a JSON description of a view group with its child count and scroll offsets, and for
 * adapter views also the first visible position and the adapter's item count.
 */
package com.apptimize;

import android.view.ViewGroup;
import android.widget.AdapterView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes what the editor needs to know of a view group beyond a plain view.
 */
final class ViewGroupInfo {
    private ViewGroupInfo() {
    }

    /**
     * Only an AdapterView gets the two adapter keys; any other group yields exactly three entries.
     */
    static JSONObject describe(ViewGroup group) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("childCount", group.getChildCount());
        json.put("scrollX", group.getScrollX());
        json.put("scrollY", group.getScrollY());
        if (group instanceof AdapterView) {
            AdapterView<?> adapterView = (AdapterView<?>) group;
            json.put("firstPosition", adapterView.getFirstVisiblePosition());
            json.put("itemCount", adapterView.getCount());
        }
        return json;
    }
}
