/*
 * Holds the variant map and left list, which setVariants replaces whole and getPayload copies out,
 * plus a MetricStore per variant id. Every change to variants or metrics goes through changed(),
 * which stamps the time and rewrites the stored JSON record {uploaded, metrics}. markUploaded
 * removes the uploaded left variants and drops their metrics unless the user is back in them.
 * Every method but the constructor is synchronized on the store, so no reader sees a half-applied
 * change.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// The user's results: the variants the user is in and those left since the last upload, as SyncManager
// last applied them; the metrics counted for each variant the user took part in; the times of the last
// change and of the last upload. The metrics and that upload time are kept in the durable store.
class ResultsStore {
    private static final String TAG = ResultsStore.class.getSimpleName();
    private static final String KEY = "results";

    private final Storage storage;
    /**
     * Maps variant id to VariantInfo for the variants the user is in now; setMetric and
     * addToMetric touch metrics only for these ids.
     */
    private Map<Long, VariantInfo> entries = new HashMap<>();
    /**
     * Variants left since the last upload; markUploaded removes the ones the upload carried.
     */
    private List<VariantInfo> items = new ArrayList<>();
    /**
     * This map and uploaded are the only state read back on start; entries, items and changed
     * begin empty or 0 on every run.
     */
    private final Map<Long, MetricStore> metrics = new HashMap<>();
    /**
     * Millisecond time of the last change, carried by getPayload; it is 0 until something changes
     * in this run.
     */
    private long changed;
    private long uploaded;

    ResultsStore(Storage storage, Config config) {
        this.storage = storage;
        String stored = storage.getCache().get(KEY);
        // Nothing is stored yet, so the store starts empty with uploaded at 0.
        if (stored == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(stored);
            uploaded = json.getLong("uploaded");
            JSONObject variants = json.getJSONObject("metrics");
            for (Iterator<String> it = variants.keys(); it.hasNext(); ) {
                String id = it.next();
                metrics.put(Long.valueOf(id), MetricStore.fromJson(variants.getJSONObject(id)));
            }
        } catch (JSONException e) {
            Logger.error(TAG, "unreadable results", e);
        }
    }

    synchronized Payload getPayload() {
        // The map and list are copied, so later setVariants or markUploaded calls cannot change a
        // payload already handed out.
        return new Payload(new HashMap<>(entries), new ArrayList<>(items), changed);
    }

    // takes up the variants SyncManager applied
    synchronized void setVariants(Map<Long, VariantInfo> entries, List<VariantInfo> items) {
        this.entries = new HashMap<>(entries);
        this.items = new ArrayList<>(items);
        changed();
    }

    // the user took part in the variant: its metrics count from now on
    synchronized void recordParticipation(Long variantId) {
        // The first participation creates the variant's MetricStore, and later ones increment that
        // same store.
        MetricStore store = metrics.get(variantId);
        if (store == null) {
            store = MetricStore.create();
            metrics.put(variantId, store);
        }
        store.increment();
        changed();
    }

    synchronized void setMetric(String name, double value) {
        // Only variants the user is in now and that have a MetricStore are touched. For example,
        // with entries {1,2} and metrics only for 1, the value is set on 1 alone.
        for (Long id : entries.keySet()) {
            if (metrics.containsKey(id)) {
                metrics.get(id).set(name, value);
            }
        }
        // changed() runs even when no variant was touched, so the change time moves and the record
        // is rewritten anyway.
        changed();
    }

    synchronized void addToMetric(String name, double amount) {
        for (Long id : entries.keySet()) {
            if (metrics.containsKey(id)) {
                metrics.get(id).add(name, amount);
            }
        }
        changed();
    }

    synchronized long getLastUploadTime() {
        return uploaded;
    }

    // the payload reached the results server: the variants it gave as left are done with
    synchronized void markUploaded(Payload sent) {
        // removeAll matches by VariantInfo.equals, so items added after the payload was taken stay
        // for the next upload.
        items.removeAll(sent.getItems());
        for (VariantInfo left : sent.getItems()) {
            // A left variant keeps its metrics if the user is back in it; otherwise its metrics
            // are dropped.
            if (!entries.containsKey(left.getId())) {
                metrics.remove(left.getId());
            }
        }
        // Only the upload time is stamped, not changed, so a payload's change time moves only with
        // real changes.
        uploaded = System.currentTimeMillis();
        save();
    }

    /**
     * Writes the current state without touching the change time.
     */
    synchronized void persist() {
        save();
    }

    private void changed() {
        changed = System.currentTimeMillis();
        save();
    }

    private void save() {
        try {
            JSONObject variants = new JSONObject();
            for (Map.Entry<Long, MetricStore> entry : metrics.entrySet()) {
                variants.put(entry.getKey().toString(), entry.getValue().toJson());
            }
            storage.getCache().put(KEY, new JSONObject().put("uploaded", uploaded).put("metrics", variants).toString());
        } catch (JSONException e) {
            Logger.error(TAG, "cannot store results", e);
        }
    }
}
