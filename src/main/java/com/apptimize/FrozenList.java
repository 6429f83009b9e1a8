package com.apptimize;

import java.util.List;

/**
 * Immutable list as head and tail; the empty list is {@code null}.
 */
final class FrozenList<T> {
    private final T head;
    private final FrozenList<T> tail;

    private FrozenList(T head, FrozenList<T> tail) {
        this.head = head;
        this.tail = tail;
    }

    /** The items of {@code list} in order, or null when there are none. */
    static <T> FrozenList<T> of(List<T> list) {
        FrozenList<T> result = null;
        if (list != null) {
            for (int i = list.size() - 1; i >= 0; i--) {
                result = new FrozenList<>(list.get(i), result);
            }
        }
        return result;
    }

    T head() {
        return head;
    }

    /** The rest of the list, or null at its end. */
    FrozenList<T> tail() {
        return tail;
    }
}
