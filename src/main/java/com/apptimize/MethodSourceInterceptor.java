/*
 * Handles an intercepted call whose first argument is an event name and whose second is a property
 * map. Unless the map already holds the first key, it gets the method source given at construction
 * under the second key. The event is then tracked through the owner's events with the INTERCEPTED
 * source.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class MethodSourceInterceptor extends MethodHandler {
    private static final String[] STRINGS = {
            decode(""), decode("")
    };

    final MethodHookManager owner;
    final String methodSource;

    MethodSourceInterceptor(MethodHookManager owner, String methodSource) {
        this.owner = owner;
        this.methodSource = methodSource;
    }

    @Override
    public void invoke(Method method, Object proxy, Object[] args) {
        // Assumes args has at least two elements, a String followed by a Map or null; anything
        // else fails with a cast or index exception.
        final String eventName = (String) args[0];
        Map<String, Object> properties = (Map<String, Object>) args[1];

        // A null map becomes an empty one, so the event still gets the method source.
        if (properties == null) {
            properties = new HashMap<>();
        }

        if (!properties.containsKey(STRINGS[0])) {
            // Copy before adding so the caller's map is left unchanged
            properties = new HashMap<>(properties);
            properties.put(STRINGS[1], methodSource);
        }

        this.owner.events.track(eventName, EventSource.INTERCEPTED, properties);
    }

    // Each character is XORed with a key that repeats every five characters
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Empty input returns early because the do-while body would otherwise index position zero
        // of an empty array.
        if (chars.length == 0) {
            return "";
        }
        int index = 0;

        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);

        // Interning makes each decoded string share one instance with equal string constants.
        return new String(chars).intern();
    }
}
