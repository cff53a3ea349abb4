/*
 * One shared cached thread pool: threads are made on demand and idle ones reused.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class BackgroundExecutors {
    static final ExecutorService executor = Executors.newCachedThreadPool();
}
