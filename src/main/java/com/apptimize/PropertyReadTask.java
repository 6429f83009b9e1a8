/*
 * Reads one picker setting's current value from a view and stores it as that setting's expected
 * value in the view binding, overwriting any value already stored. A read that fails with either
 * checked exception is logged with the setting's name, and the stored entry is left unchanged.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

class PropertyReadTask extends BaseRunnable {
    final ViewBinding viewBinding;
    final PickerSetting property;
    final View view;

    PropertyReadTask(ViewBinding viewBinding, PickerSetting property, View view) {
        this.viewBinding = viewBinding;
        this.property = property;
        this.view = view;
    }

    @Override public void run() {
        try {
            // The put happens only after read returns, so a failed read never stores a partial
            // value.
            viewBinding.expectedValues.put(property, property.read(view));
        } catch (JSONException e) {
            Logger.error(ViewBinding.TAG, MESSAGES[0] + property.getName(), e);
        } catch (ApptimizeException e) {
            Logger.error(ViewBinding.TAG, MESSAGES[1] + property.getName(), e);
        }
    }

    private static final String[] MESSAGES = { decode(""), decode("") };

    // Stored strings are XOR-ed with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Required because the do-while body runs once before testing the bound, so an empty array
        // would fail at chars[0].
        if (chars.length == 0) {
            return "";
        }
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 72; break;
                case 1:
                    key = 85; break;
                case 2:
                    key = 11; break;
                case 3:
                    key = 62; break;
                default:
                    key = 105; break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
