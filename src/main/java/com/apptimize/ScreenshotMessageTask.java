/*
 * Sends a JSON message carrying the view hierarchy and the manager's app id, then hands the
 * screenshot to the manager for processing. The message is a constant key-value pair plus the
 * hierarchy and the app id, stored under keys from STRINGS and dispatched through the manager. A
 * JSON failure is logged and skips only the dispatch.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ScreenshotMessageTask extends BaseRunnable {
    final ScreenshotManager manager;
    final JSONArray viewHierarchy;
    final Activity activity;
    final Bitmap shotBitmap;

    ScreenshotMessageTask(ScreenshotManager manager, JSONArray viewHierarchy, Activity activity, Bitmap shotBitmap) {
        this.manager = manager;
        this.viewHierarchy = viewHierarchy;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
    }

    @Override public void run() {
        try {
            JSONObject wrapper = new JSONObject();
            wrapper.put(STRINGS[1], STRINGS[2]);
            wrapper.put(STRINGS[3], viewHierarchy);
            wrapper.put(STRINGS[4], manager.appId);

            manager.dispatchMessage(wrapper);
        } catch (JSONException e) {
            Logger.warn(ScreenshotManager.TAG, STRINGS[0]);
        }

        // This runs whether or not dispatch succeeded, with the hierarchy and false as the last
        // argument.
        manager.processScreenshot(activity, shotBitmap, viewHierarchy, false);
    }

    /**
     * Index 0 is the warning text. Indexes 1 to 4 supply the keys and the constant value used in
     * run, so reordering the array changes the message.
     */
    static final String[] STRINGS = { decode(""), decode(""), decode(""), decode(""), decode("") };

    // Stored strings are XOR-ed with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Required because the do-while body runs before its bound is checked.
        if (chars.length == 0) {
            return "";
        }
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 80; break;
                case 1:
                    key = 105; break;
                case 2:
                    key = 118; break;
                case 3:
                    key = 98; break;
                default:
                    key = 97; break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
