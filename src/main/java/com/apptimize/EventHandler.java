/*
 * A single callback that ConnectionProvider's posted runnable invokes on the main thread.
 */
package com.apptimize;

// Called by the connection provider when the link may open.
interface EventHandler {
    void onEvent();
}
