/*
 * Implementers must provide baseline, which is the only method the interface declares.
 */
package com.apptimize;

// A code-block test: baseline() and one public no-argument method per variant, named after it.
public interface ApptimizeTest {
    void baseline();
}
