/*
 * Exposes Apptimize.logTag as a constant, read once when this class initialises.
 */
package com.apptimize;

final class LogTags {
    static final String TAG = Apptimize.logTag;
}
