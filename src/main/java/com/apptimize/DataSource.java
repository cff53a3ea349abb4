/*
 * Read access to stored values and events. Callers open with start(), call markSuccessful() after
 * the reads succeed, and close with end().
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * A read transaction over the stored events and values: start() begins it, markSuccessful() and
 * end() close it as SQLite does.
 */
public interface DataSource {
    void start();

    void end();

    void markSuccessful();

    String getValue(String key);

    List<JSONObject> getAll();

    int count();

    JSONObject latestEvent();
}
