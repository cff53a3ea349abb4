package com.apptimize;

// Told by SyncManager of newly applied results: ExperimentManager2 takes them up, then its listeners
// and the processed-listeners hear of it.
class ConfigChangeListener implements ResultHandler {
    final ExperimentManager2 manager;

    ConfigChangeListener(ExperimentManager2 manager) {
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
