/*
 * Five one-letter categories, each keyed by its constant name.
 */
package com.apptimize;

// Categories of tracked events: the key sent with an event, and the prefix of its metric name
// (none for m, the app's own events, which count under their plain name).
public enum EventCategory {
    d, j, k, m, n;

    public String getKey() {
        return name();
    }

    String getV3Prefix() {
        // For example, k gives "k:" while m gives "".
        return this == m ? "" : name() + ":";
    }
}
