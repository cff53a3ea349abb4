/*
 * Each constant carries a fixed warning text, and getMessage returns it for logging when the
 * metadata is late.
 */
package com.apptimize;

// Why the SDK waits for its metadata, with the warning given when it is not there in time.
enum MetaDataWaitReason {
    VARIABLE_ACCESS("metadata not available yet: variable read with its default"),
    EXPERIMENT_INFO("metadata not available yet: experiment information may be incomplete");

    private final String message;

    MetaDataWaitReason(String message) {
        this.message = message;
    }

    String getMessage() {
        return message;
    }
}
