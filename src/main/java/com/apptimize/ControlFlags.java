/*
 * Holds one static boolean shared across the process, false until assigned.
 */
package com.apptimize;

// A flag that nothing sets; left at false.
final class ControlFlags {
    static boolean enabled;
}
