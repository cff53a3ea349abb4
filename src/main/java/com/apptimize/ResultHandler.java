/*
 * Implementations get the metadata state and the Payload together in a single call.
 */
package com.apptimize;

// Told when metadata has been applied: the active metadata and the user's variants.
interface ResultHandler {
    void onResults(MetaMetaData state, Payload results);
}
