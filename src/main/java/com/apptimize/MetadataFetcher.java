/*
 * Runs as a TimerTask. start schedules it on the context's timer at once and then at a fixed
 * period. Each run opens a signed connection, reads the whole body as UTF-8 JSON, parses it into
 * an ActionMessage and passes it, with the URL and the ETag header, to the engine. Any failure is
 * logged and reported as a configuration error, and the next period tries again.
 */
package com.apptimize;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.TimerTask;

import org.json.JSONObject;

// Pulls the experiment metadata from the metadata server, at setup and then every poll interval,
// and has the engine apply it. The server's own URL is a hidden string: DebugConfig.metadataUrl
// names the server to use.
final class MetadataFetcher extends TimerTask {
    private static final String TAG = MetadataFetcher.class.getSimpleName();
    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    static final long DEFAULT_POLL_INTERVAL_MS = 5 * 60 * 1000;

    private final RequestSigner signer;
    private final ExperimentEngine engine;
    private final Config config;

    MetadataFetcher(RequestSigner signer, ExperimentEngine engine, Config config) {
        this.signer = signer;
        this.engine = engine;
        this.config = config;
    }

    static void start(RequestSigner signer, ExperimentEngine engine, Config config, Long pollIntervalMs) {
        // With no server URL set nothing is scheduled; a null interval falls back to the default.
        if (DebugConfig.metadataUrl != null) {
            config.getContext().newTimer().schedule(new MetadataFetcher(signer, engine, config), 0,
                    pollIntervalMs != null ? pollIntervalMs : DEFAULT_POLL_INTERVAL_MS);
        }
    }

    @Override
    public void run() {
        String url = DebugConfig.metadataUrl;
        try {
            HttpURLConnection connection = signer.open(url);
            // A null connection skips this round without logging anything.
            if (connection == null) {
                return;
            }
            try {
                // Any status other than 200 is logged and the engine is not called.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Logger.warn(TAG, "metadata request answered " + connection.getResponseCode());
                    return;
                }
                String body;
                try (InputStream in = connection.getInputStream()) {
                    body = new String(CryptoUtils.readAllBytes(in), StandardCharsets.UTF_8);
                }
                ActionMessage metadata = ActionMessage.fromJson(new JSONObject(body), config);
                engine.applyFetchedMetaData(metadata, url, connection.getHeaderField("ETag"));
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Logger.warn(TAG, "metadata not fetched", e);
            config.getReporter().report(ApptimizeEvent.CONFIG_ERROR, e);
        }
    }
}
