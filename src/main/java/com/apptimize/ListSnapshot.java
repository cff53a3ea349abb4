/*
 * of copies the list once; tail shares that copy and only moves an index forward, so walking it
 * copies nothing more and later changes to the source list are not seen. head on an empty snapshot
 * throws IndexOutOfBoundsException.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

// A fixed copy of a list, walked as its head and the rest.
final class ListSnapshot<T> {
    private final List<T> items;
    private final int from;

    private ListSnapshot(List<T> items, int from) {
        this.items = items;
        this.from = from;
    }

    static <T> ListSnapshot<T> of(List<T> list) {
        return new ListSnapshot<>(new ArrayList<>(list), 0);
    }

    boolean isEmpty() {
        return from >= items.size();
    }

    T head() {
        return items.get(from);
    }

    ListSnapshot<T> tail() {
        return new ListSnapshot<>(items, from + 1);
    }
}
