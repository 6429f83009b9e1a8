/*
 * Registers two integer-range picker settings with a configurator. Each setting binds an int
 * property of NumberPicker, named from the string table, and is checked by its own
 * PickerValidator.
 */
package com.apptimize;

import android.widget.NumberPicker;

public class NumberPickerHelper {
    private static final String[] strings;

    public NumberPickerHelper() {
    }

    public static void configure(PickerConfigurator configurator) {
        // Setting names and bound property names come in paired table slots, 3 with 0 and 2 with
        // 1, and each registration creates a separate validator.
        configurator.register(PickerSetting.create(strings[3], PropertyKind.INT_RANGE, new PickerValidator(), PickerBinding.of(NumberPicker.class, Integer.TYPE, strings[0])));
        configurator.register(PickerSetting.create(strings[2], PropertyKind.INT_RANGE, new PickerValidator(), PickerBinding.of(NumberPicker.class, Integer.TYPE, strings[1])));
    }

    static {
        // Decodes the obfuscated string table.
        String[] encoded = {"", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            // Each character is XORed with a key chosen by position modulo 5; the length guard
            // keeps the do-while from indexing an empty array.
            if (chars.length > 0) do {
                int key;
                switch(position % 5) {
                    case 0:
                        key = 123;
                        break;
                    case 1:
                        key = 103;
                        break;
                    case 2:
                        key = 36;
                        break;
                    case 3:
                        key = 125;
                        break;
                    default:
                        key = 70;
                }

                chars[position] = (char)(chars[position] ^ key);
                position++;
            } while (position < chars.length);
            decoded[index] = new String(chars).intern();
        }

        strings = decoded;
    }
}
