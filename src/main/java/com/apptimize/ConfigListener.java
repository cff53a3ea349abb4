/*
 * Writes the fetcher's current metadata, serialized to JSON, into the storage cache under
 * TaskScheduler.STORE_KEY. When there is no metadata nothing is written, and the stored copy stays
 * as it was. A serialization failure is logged and reported as CONFIG_ERROR instead of being
 * thrown.
 */
package com.apptimize;

import org.json.JSONException;

// Saves the fetcher's metadata in its store.
class ConfigListener implements TaskScheduler.Handler {
    private static final String TAG = ConfigListener.class.getSimpleName();
    private final ConfigFetcher fetcher;
    private final Config config;

    ConfigListener(ConfigFetcher fetcher, Config config) {
        this.fetcher = fetcher;
        this.config = config;
    }

    @Override
    public void save(Storage storage) {
        MetaMetaData current = fetcher.getConfig();
        if (current == null) {
            return;
        }
        try {
            storage.getCache().put(TaskScheduler.STORE_KEY, current.toJson().toString());
        } catch (JSONException e) {
            Logger.warn(TAG, "cannot save the metadata", e);
            config.getReporter().report(ApptimizeEvent.CONFIG_ERROR, e);
        }
    }
}
