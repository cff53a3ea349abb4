package com.apptimize;

// Opaque flag of the obfuscator, left at false.
final class ControlFlags {
    static boolean enabled;
}
