/*
 * A JSON description of an ApptimizeVar, built entirely in the constructor. It records the
 * variable's name and type, adds an extra value when the accessor returns one, and then stores the
 * default value in a form chosen by its nullness and the type. A null default becomes
 * JSONObject.NULL, the type in strings[8] turns a List default into a JSONArray, and the type in
 * strings[5] copies a Map default into a nested JSONObject. Any other default is put as is. The
 * dispatcher, variable, type and default are also kept as fields.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class VariableJson extends JSONObject {
    final String type;
    /**
     * Nine strings used as keys and type names in the constructor: 0 is the type key, 2 the name
     * key and 6 the extra key. Keys 1, 3, 4 and 7 hold the default for null, map, list and other
     * defaults. Indexes 5 and 8 are the type names compared against for map and list defaults.
     */
    private static final String[] strings;

    final EventDispatcher dispatcher;
    final ApptimizeVar apptimizeVar;
    final Object defaultValue;

    VariableJson(EventDispatcher dispatcher, ApptimizeVar apptimizeVar, String type, Object defaultValue) throws JSONException {
        super();
        int counter = EventDispatcher.flowFlag;
        this.dispatcher = dispatcher;
        this.apptimizeVar = apptimizeVar;
        this.type = type;
        this.defaultValue = defaultValue;
        // Name and type are written before any branching, so every instance carries them whatever
        // the default is.
        this.put(strings[2], VariableAccessor.getName(this.apptimizeVar));
        this.put(strings[0], this.type);
        // The extra key is absent, rather than set to null, when the accessor returns null.
        if (VariableAccessor.getExtra(this.apptimizeVar) != null) {
            this.put(strings[6], VariableAccessor.getExtra(this.apptimizeVar));
        }

        // Nullness is checked before the type. With flowFlag at 0 this branch returns, so a null
        // list or map default becomes JSONObject.NULL and never reaches the casts below.
        if (this.defaultValue == null) {
            this.put(strings[1], JSONObject.NULL);
            if (counter == 0) {
                return;
            }
        }

        // For this type the default must be a List; any other object fails the cast with
        // ClassCastException.
        if (strings[8].equals(this.type)) {
            this.put(strings[4], new JSONArray((List) this.defaultValue));
            if (counter == 0) {
                return;
            }
        }

        if (strings[5].equals(this.type)) {
            // Copies the map entry by entry so that null values are written as JSONObject.NULL and
            // their keys stay present; for example, {a=1, b=null} gives {"a":1,"b":null}. Keys
            // must be Strings or the cast fails.
            Map map = (Map) this.defaultValue;
            JSONObject json = new JSONObject();
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                if (entry.getValue() != null) {
                    json.put((String) entry.getKey(), entry.getValue());
                    if (counter != 0) {
                        json.put((String) entry.getKey(), JSONObject.NULL);
                    }
                } else {
                    json.put((String) entry.getKey(), JSONObject.NULL);
                }
                if (counter != 0) {
                    break;
                }
            }
            this.put(strings[3], json);
            if (counter == 0) {
                return;
            }
        }

        // Fallback for any other type: the default object is put directly, so it must be a value
        // that JSONObject.put accepts.
        this.put(strings[7], this.defaultValue);
    }

    // Decodes the obfuscated string table.
    static {
        String[] decoded = new String[9];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int next = -1;
        // Nine slots fill in order 0 through 8. The default branch stores slot 0, each case n
        // stores slot n+1 and sets next to n+1, and case 7 stores slot 8 and publishes the array.
        decode: while (true) {
            int step = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int end = length;
            char[] buffer = chars;
            int phase;
            // A one-character string starts in the XOR phase. A longer one first reaches the
            // length check, which sends it to the XOR phase.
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
                        // Each character is XORed with the mask for position % 5, one character
                        // per inner pass, until position reaches the string length.
                        switch (position % 5) {
                            case 0:
                                mask = 96;
                                break;
                            case 1:
                                mask = 113;
                                break;
                            case 2:
                                mask = 119;
                                break;
                            case 3:
                                mask = 68;
                                break;
                            default:
                                mask = 100;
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
                // A string is complete once position reaches its length. Its interned text then
                // goes into the current slot, and step selects the next slot or finishes.
                if (end <= position) {
                    String value = new String(buffer).intern();
                    switch (step) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue decode;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue decode;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            next = 5;
                            continue decode;
                        case 5:
                            target[index] = value;
                            target = decoded;
                            index = 7;
                            encoded = "";
                            next = 6;
                            continue decode;
                        case 6:
                            target[index] = value;
                            target = decoded;
                            index = 8;
                            encoded = "";
                            next = 7;
                            continue decode;
                        case 7:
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
}
