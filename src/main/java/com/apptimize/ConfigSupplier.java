/*
 * One no-argument getter returning a value of the type parameter.
 */
package com.apptimize;

// A value the SDK reads for the app.
interface ConfigSupplier<T> {
    T getValue();
}
