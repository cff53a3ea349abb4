/*
 * Mutable int tally starting at zero; the constructor ignores its argument.
 */
package com.apptimize;

class Counter {
    int count = 0;

    Counter(Object unused) {}
}
