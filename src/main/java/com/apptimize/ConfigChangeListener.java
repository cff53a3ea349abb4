/*
 * On each result, passes syncState a flag that is true when no state came, plus the results. It
 * then calls every Callback and every processed-listener, in that order and on the calling thread.
 */
package com.apptimize;

// Told by SyncManager of newly applied results: ExperimentEngine takes them up, then its listeners
// and the processed-listeners hear of it.
class ConfigChangeListener implements ResultHandler {
    final ExperimentEngine manager;

    ConfigChangeListener(ExperimentEngine manager) {
        this.manager = manager;
    }

    @Override
    public void onResults(MetaMetaData state, Payload results) {
        manager.syncState(state == null, results);
        for (Callback listener : manager.listeners) {
            listener.invoke();
        }
        for (Apptimize.OnExperimentsProcessedListener listener : manager.processedListeners) {
            listener.onExperimentsProcessed();
        }
    }
}
