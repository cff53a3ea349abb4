/*
 * Implemented by whatever accepts ResultCallback registrations.
 */
package com.apptimize;

// Something that calls back the ResultCallbacks registered with it.
public interface CallbackHost {
    void register(ResultCallback callback);
}
