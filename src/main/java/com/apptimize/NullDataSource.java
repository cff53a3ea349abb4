/*
 * A DataSource that stores nothing. Lifecycle calls do nothing, lookups and latestEvent return
 * null, count is 0, and getAll returns a new empty list each time.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NullDataSource implements DataSource {

    final Registry registry;

    public NullDataSource(Registry registry) {
        this.registry = registry;
    }

    @Override
    public void start() {
    }

    @Override
    public void end() {
    }

    @Override
    public void markSuccessful() {
    }

    @Override
    public String getValue(String key) {
        return null;
    }

    @Override
    public List<JSONObject> getAll() {
        // A fresh list per call, so a caller that adds to it affects no other caller.
        return new ArrayList<JSONObject>();
    }

    @Override
    public int count() {
        return 0;
    }

    @Override
    public JSONObject latestEvent() {
        return null;
    }

}
