/*
 * A plain enum of two constants with no fields.
 */
package com.apptimize;

// How EventSyncer hands an event on: QUEUE keeps it buffered, FLUSH writes the buffer out right away.
public enum SendMode {
    QUEUE,
    FLUSH
}
