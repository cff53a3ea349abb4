/*
 * A plain enum; each constant's name() serves as its scope or event identifier.
 */
package com.apptimize;

// Scopes of the attributes that targeting reads (b: the user's, d: the device's, g: the defaults
// given at setup), and the name of the event queued when setup completes.
public enum EventNames {
    b, d, g, INITIALIZED
}
