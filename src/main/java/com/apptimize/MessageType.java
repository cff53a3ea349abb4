/*
 * Sent as its ordinal, so the order of the constants is part of the wire format.
 */
package com.apptimize;

// The kinds of call that travel between processes: one that wants an answer, the answer, and one that wants none.
enum MessageType {
    REQUEST, RESPONSE, NOTIFICATION
}
