/*
 * Checked exception extending ApptimizeException whose message is a fixed prefix followed by the
 * drawable's string form, so a null drawable appears as "null". The prefix comes from decode in a
 * static initializer, which XORs each character with a key picked by position mod 5 and interns
 * the result.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

public class StringException extends ApptimizeException
{
    private static final String prefix;
    static {
        prefix = decode("");
    }

    // XOR-decodes an obfuscated string with a five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 0) return "";
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0: key = 51; break;
                case 1: key = 92; break;
                case 2: key = 53; break;
                case 3: key = 121; break;
                default: key = 51; break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    public StringException(Drawable drawable) {
        super(prefix + drawable);
    }
}
