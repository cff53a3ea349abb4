/*
 * Keeps the request signer, engine and config that a metadata fetch needs, and on reload() hands a
 * new MetadataFetcher built from them to the shared background executor. create() takes the wider
 * setup arguments but keeps only those three, so the coordinator carries no other state between
 * reloads.
 */
package com.apptimize;

import java.util.Properties;

// Made at setup from what refreshes the experiments. reload() (the dashboard's reload command)
// pulls the metadata again now, as the MetadataFetcher does on its schedule.
final class ExperimentsCoordinator {
    private final RequestSigner requestSigner;
    private final ExperimentEngine engine;
    private final Config config;

    private ExperimentsCoordinator(RequestSigner requestSigner, ExperimentEngine engine, Config config) {
        this.requestSigner = requestSigner;
        this.engine = engine;
        this.config = config;
    }

    static ExperimentsCoordinator create(RequestSigner requestSigner, ExperimentEngine engine, Properties properties,
                                         Apptimize.OnExperimentsProcessedListener updateListener, Apptimize.StartupState startupState,
                                         Apptimize.OnExperimentRunListener resultListener, Settings settings, Config config,
                                         boolean developerMode) {
        return new ExperimentsCoordinator(requestSigner, engine, config);
    }

    void reload() {
        // While DebugConfig.metadataUrl is null, reload() does nothing at all; otherwise it
        // returns at once and the fetch runs later on the executor.
        if (DebugConfig.metadataUrl != null) {
            // Each call hands the executor a separate fetcher, so repeated reloads give repeated
            // fetches.
            BackgroundExecutors.executor.execute(new MetadataFetcher(requestSigner, engine, config));
        }
    }
}
