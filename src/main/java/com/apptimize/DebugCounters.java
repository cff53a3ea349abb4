/*
 * Holds one static int shared across the process, zero until assigned.
 */
package com.apptimize;

// A flag that nothing sets; left at 0.
final class DebugCounters {
    static int counter;
}
