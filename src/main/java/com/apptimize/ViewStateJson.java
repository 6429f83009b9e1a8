package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state of one view (visibility, enabled, selection, focus, alpha) and whether its binding changed it.
 */
class ViewStateJson extends JSONObject {
    ViewStateJson(ViewBinding binding, View view) {
        try {
            put("visibility", view.getVisibility());
            put("enabled", view.isEnabled());
            put("selected", view.isSelected());
            put("focused", view.isFocused());
            put("alpha", (double) view.getAlpha());
            put("changed", !binding.expectedValues.isEmpty());
        } catch (JSONException e) {
            Logger.warn(ViewBinding.TAG, view.getClass().getName(), e);
        }
    }
}
