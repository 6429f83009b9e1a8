/*
 * JSON object that on construction stores the fixed integers 0, 4 and 8 under three names taken
 * from a static name table. A JSONException is logged under the DeviceMetrics tag instead of being
 * thrown. The table is filled once, in a static initializer, by passing each literal through
 * decode.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class DeviceFlags extends JSONObject
{
    private static final String[] keyNames;
    static {
        keyNames = new String[] { decode(""), decode(""), decode(""), decode("") };
    }

    // XOR-decodes an obfuscated string with a five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        // Empty input returns early because the do-while body would otherwise index position 0 of
        // an empty array.
        if (chars.length == 0) {
            return "";
        }
        do {
            int key;
            // The key cycles through five values by position, so index 7 uses the case for 7 % 5 =
            // 2.
            switch (i % 5) {
                case 0: key = 53; break;
                case 1: key = 66; break;
                case 2: key = 90; break;
                case 3: key = 96; break;
                default: key = 54; break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        // Interning makes equal decoded names share one String instance.
        return new String(chars).intern();
    }

    DeviceFlags()
    {
        try
        {
            put(keyNames[2], 0);
            put(keyNames[1], 4);
            put(keyNames[0], 8);
        }
        catch (JSONException jsonException)
        {
            Logger.info(DeviceMetrics.TAG, keyNames[3], jsonException);
        }
    }
}
