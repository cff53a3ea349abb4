/*
 * Chooses whether a Storage database lives in a file or in memory.
 */
package com.apptimize;

enum StorageType {
    DURABLE,
    NON_DURABLE
}
