/*
 * A targeting attribute whose value comes from a session's attribute map under a fixed key, and
 * which serializes only that key to JSON. resolve checks the map first. When the key is absent, it
 * logs a message and reports Event.ATTRIBUTE_NOT_FOUND through the ParseContext's event reporter,
 * then returns the map's lookup result anyway. No state changes between evaluations, so reset has
 * nothing to clear.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class CustomAttribute extends BaseAttribute {
    private String key;
    private ParseContext config;
    /**
     * Two strings: index 0 is the JSON field name written by writeTo, and index 1 is the message
     * logged when the key is missing.
     */
    private static final String[] strings;

    // Decodes the obfuscated string table.
    static {
        String[] decoded = new String[2];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int next = -1;
        // Each pass of this loop finishes one slot. step starts at -1, so the default branch
        // stores slot 0 and sets next to 0, and case 0 stores slot 1 and publishes the array into
        // strings.
        decode: while (true) {
            int step = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int end = length;
            char[] buffer = chars;
            int phase;
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int offset = position;
                    while (true) {
                        char ch = work[offset];
                        int mask;
                        // Characters are XORed one per inner pass with a mask that repeats every
                        // five positions, so position 7 takes the mask for 7 % 5 = 2.
                        switch (position % 5) {
                            case 0:
                                mask = 117;
                                break;
                            case 1:
                                mask = 28;
                                break;
                            case 2:
                                mask = 87;
                                break;
                            case 3:
                                mask = 24;
                                break;
                            default:
                                mask = 28;
                                break;
                        }
                        work[offset] = (char) (ch ^ mask);
                        position++;
                        if (end != 0) {
                            break;
                        }
                        work = buffer;
                        offset = end;
                    }
                    phase = 1;
                    continue;
                }
                if (end <= position) {
                    String value = new String(buffer).intern();
                    switch (step) {
                        case 0:
                            target[index] = value;
                            strings = decoded;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                phase = 0;
            }
        }
    }

    public CustomAttribute(String key, ParseContext config) {
        super(null);
        this.key = key;
        this.config = config;
    }

    @Override
    public void reset() {
    }

    @Override
    public Object resolve(SessionSettings settings) {
        if (!settings.getAttributes().containsKey(this.key)) {
            Logger.info(TargetingRule.logTag, strings[1]);
            this.config.getEventReporter().report(Event.ATTRIBUTE_NOT_FOUND);
        }

        // Reached even when the key was missing, so callers get the map's result for an absent key
        // rather than an exception.
        return settings.getAttributes().get(this.key);
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put(strings[0], this.key);
    }
}
