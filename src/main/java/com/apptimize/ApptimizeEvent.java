/*
 * The constants carry no data; their names and declaration order are all they provide.
 */
package com.apptimize;

// The SDK's own health and diagnostic events, counted by Config's reporter.
enum ApptimizeEvent {
    DEBUG_CERTIFICATE,
    SERIAL_FALLBACK,
    VARIABLE_TYPE_MISMATCH,
    MULTIPROCESS_UNSUPPORTED,
    CONFIG_ERROR,
    SEQUENCE_MISMATCH,
    z
}
