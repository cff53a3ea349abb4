package com.apptimize;

// Opaque flag of the obfuscator, left at 0.
final class ListFlags {
    static int flag;
}
