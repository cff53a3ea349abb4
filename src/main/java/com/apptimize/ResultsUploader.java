/*
 * attach creates the RepeatingTimer, so it must run before start, uploadNow or stop, which all use
 * it. Each tick of the timer runs a SendResultsRunnable for the engine. upload builds the body
 * once, tries the given URLs in order and returns the first connection that answers with a 2xx
 * status, so later servers are tried only when earlier ones fail. The returned connection is not
 * disconnected here.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Builds the results upload and posts it to the results servers the metadata names, on a schedule of
// the upload interval the properties give. The upload is a JSON object: appKey, deviceId, metadata (the
// name of the applied metadata), version, ids (the user's variants), left (variants the user left since
// the last upload), startTime (of the last upload), tags, customTags (the attributes) and events (the
// stored events, oldest first).
class ResultsUploader {
    private static final String TAG = ResultsUploader.class.getSimpleName();
    /**
     * Used when the properties name no interval: one minute.
     */
    private static final long UPLOAD_INTERVAL_MS = 60000L;

    private final String appKey;
    private final String deviceId;
    private final RequestSigner signer;
    private final long interval;
    private RepeatingTimer timer;

    ResultsUploader(String appKey, String deviceId, RequestSigner signer, Settings settings, Properties properties, Config config) {
        this.appKey = appKey;
        this.deviceId = deviceId;
        this.signer = signer;
        // null means the properties set no interval; any non-null value is used exactly as given.
        Long interval = ApptimizeCore.getUploadIntervalMs(properties);
        this.interval = interval != null ? interval : UPLOAD_INTERVAL_MS;
    }

    void attach(ExperimentEngine owner) {
        // Each call makes a new single-thread scheduler. The timer's task, a SendResultsRunnable,
        // only posts the upload work on to the worker.
        timer = new RepeatingTimer(Executors.newSingleThreadScheduledExecutor(), new SendResultsRunnable(owner), null);
        timer.setInterval(interval);
    }

    // results are waiting: the uploads start, and repeat every interval
    void start() {
        timer.start();
    }

    // the results changed since the last upload: one goes out now
    void uploadNow() {
        timer.triggerNow();
    }

    void stop() {
        timer.stop();
    }

    // the connection of the server that took the upload, null when none did
    HttpURLConnection upload(List<UrlRequest> urls, MetaMetaData state, Payload payload, Map<String, Object> tags,
                             Map<String, Object> customTags, long startTime, List<JSONObject> events, Configuration snapshot) {
        byte[] body;
        try {
            // Only the ids of the left variants go into the body; for example, items with ids 7
            // and 9 give left [7,9].
            JSONArray left = new JSONArray();
            for (VariantInfo variant : payload.getItems()) {
                left.put(variant.getId());
            }
            // The body is built once and the same bytes go to every URL, so a JSON failure means
            // nothing is sent. ids comes from the HashMap's key set, so its order is not fixed.
            body = new JSONObject().put("appKey", appKey).put("deviceId", deviceId).put("metadata", state.getName())
                    .put("version", state.getTask().getVersion()).put("ids", new JSONArray(payload.getEntries().keySet()))
                    .put("left", left).put("startTime", startTime).put("tags", new JSONObject(tags))
                    .put("customTags", new JSONObject(customTags)).put("events", new JSONArray(events))
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            Logger.error(TAG, "cannot build the upload", e);
            return null;
        }
        for (UrlRequest url : urls) {
            try {
                HttpURLConnection connection = signer.open(url.url);
                // The network is blocked, so the loop stops at once instead of trying the
                // remaining URLs.
                if (connection == null) {
                    return null;
                }
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                // try-with-resources closes the output stream after the write, even if the write
                // throws.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                int status = connection.getResponseCode();
                // Integer division accepts any 2xx code. For example, 204 / 100 == 2 succeeds,
                // while 304 / 100 == 3 moves on to the next URL.
                if (status / 100 == 2) {
                    return connection;
                }
                Logger.warn(TAG, url.url + " answered " + status);
            } catch (IOException e) {
                // An I/O error on one server only moves on to the next URL; nothing is retried
                // here.
                Logger.warn(TAG, "results not sent to " + url.url, e);
            }
        }
        // Reached when every URL failed or the list was empty.
        return null;
    }
}
