package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** A thread-safe queue of at most a fixed number of items: adding to a full queue drops the oldest item. */
class BoundedQueue<T> {
    private final int capacity;
    private final ArrayDeque<T> items;

    BoundedQueue(int capacity) {
        this.capacity = capacity;
        this.items = new ArrayDeque<T>(capacity);
    }

    synchronized void add(T item) {
        if (items.size() >= capacity) {
            items.pollFirst();
        }
        items.addLast(item);
    }

    // Takes every item out, oldest first.
    synchronized List<T> drain() {
        List<T> drained = new ArrayList<T>(items);
        items.clear();
        return drained;
    }
}
