package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Null-safe equality of lists and maps (two nulls are equal, null and non-null are not).
 */
final class ListUtil {

    private ListUtil() {
    }

    /**
     * True when both lists are null, or both hold equal elements in the same order.
     */
    static boolean equalLists(List<?> a, List<?> b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!Objects.equals(a.get(i), b.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when both maps are null, or both hold the same keys with equal values.
     */
    static boolean equalMaps(Map<?, ?> a, Map<?, ?> b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.size() != b.size()) {
            return false;
        }
        for (Map.Entry<?, ?> entry : a.entrySet()) {
            if (!b.containsKey(entry.getKey()) || !Objects.equals(entry.getValue(), b.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }
}
