package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// The client attributes of the applied metadata, kept in the durable store for the next start;
// those of a Boolean value are the user's feature flags.
class ClientStore {
    private static final String TAG = ClientStore.class.getSimpleName();
    private static final String KEY = "clientAttributes";

    private final Storage storage;
    private Map<String, Object> attributes = new HashMap<>();

    ClientStore(Storage storage, Config config) {
        this.storage = storage;
        String stored = storage.getCache().get(KEY);
        if (stored != null) {
            try {
                attributes = JsonMapParser.toMap(new JSONObject(stored));
            } catch (JSONException e) {
                Logger.error(TAG, "unreadable client attributes", e);
            }
        }
    }

    synchronized void update(Map<String, Object> clientAttributes, Context2 context) {
        attributes = new HashMap<>(clientAttributes);
        storage.getCache().put(KEY, new JSONObject(attributes).toString());
    }

    synchronized Map<String, Object> getAttributes() {
        return new HashMap<>(attributes);
    }

    synchronized Map<String, Boolean> a() {
        Map<String, Boolean> flags = new HashMap<>();
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            if (entry.getValue() instanceof Boolean) {
                flags.put(entry.getKey(), (Boolean) entry.getValue());
            }
        }
        return flags;
    }
}
