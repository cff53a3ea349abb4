/*
 * Holds the items in an ArrayDeque, with every method synchronized on the queue. drain hands back
 * all the items, oldest first, and leaves the queue empty.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

// A FIFO queue of at most `capacity` items: adding to a full queue drops the oldest item.
class BoundedQueue<T> {
    private final ArrayDeque<T> items = new ArrayDeque<>();
    private final int capacity;

    BoundedQueue(int capacity) {
        this.capacity = capacity;
    }

    synchronized void add(T item) {
        // With capacity 2, adding a, b and c leaves b and c: the oldest item is dropped before the
        // new one is appended.
        if (items.size() == capacity) {
            items.removeFirst();
        }
        items.addLast(item);
    }

    synchronized List<T> drain() {
        List<T> drained = new ArrayList<>(items);
        items.clear();
        return drained;
    }
}
