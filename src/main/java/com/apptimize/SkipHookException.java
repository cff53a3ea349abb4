/*
 * Only wraps a cause; its type alone tells callers to skip.
 */
package com.apptimize;

// The view has no such property: its binding is skipped for it.
public class SkipHookException extends HookException {
    SkipHookException(Throwable cause) {
        super(cause);
    }
}
