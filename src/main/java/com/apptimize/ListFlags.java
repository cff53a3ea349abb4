/*
 * Holds one static int, 0 until some code assigns it.
 */
package com.apptimize;

// A flag that nothing sets; left at 0.
final class ListFlags {
    static int flag;
}
