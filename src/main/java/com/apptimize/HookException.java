/*
 * An unchecked wrapper that carries the underlying failure only as its cause.
 */
package com.apptimize;

// A view property that could not be read or written.
public class HookException extends RuntimeException {
    HookException(Throwable cause) {
        super(cause);
    }
}
