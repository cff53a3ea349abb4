/*
 * Single-method callback that is handed an ApptimizeJS result.
 */
package com.apptimize;

public interface ResultCallback {

    void onResult(final ApptimizeJS result);

}
