package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Small helpers over collections and argument lists.
 */
final class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * Copies a map, checking that every non-null value is of the given type.
     *
     * @throws ClassCastException if a value is of another type
     */
    static <K, V> Map<K, V> castValues(Map<K, ?> map, Class<V> type) {
        Map<K, V> out = new HashMap<K, V>();
        for (Map.Entry<K, ?> entry : map.entrySet()) {
            out.put(entry.getKey(), type.cast(entry.getValue()));
        }
        return out;
    }

    /**
     * Counts the arguments that are not null.
     */
    static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }
}
