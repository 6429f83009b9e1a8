package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds and normalises the {@link PropertyMap}s that describe one step of a view path.
 */
final class MapUtils {
    static final String KIND_KEY = "kind";
    static final String CLASS_KEY = "class";
    static final String INDEX_KEY = "index";

    private MapUtils() {
    }

    /** The path step of an object of the given class, of the given kind, at the given index (null: none). */
    static PropertyMap forClass(Class<?> clazz, String kind, Integer index) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(KIND_KEY, kind);
        map.put(CLASS_KEY, clazz.getName());
        if (index != null) {
            map.put(INDEX_KEY, index);
        }
        return new PropertyMap(map);
    }

    /**
     * Makes values read from JSON compare equal to those built here: whole numbers that fit an int become
     * Integers, other whole numbers Longs.
     */
    static void sanitize(Map<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Number && !(value instanceof Integer)) {
                Number number = (Number) value;
                double d = number.doubleValue();
                if (d == Math.rint(d) && !Double.isInfinite(d)) {
                    long l = number.longValue();
                    entry.setValue(l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (Object) (int) l : (Object) l);
                }
            }
        }
    }
}
