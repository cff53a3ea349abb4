/*
 * Receives each dashboard edit command as raw JSON, one method per command kind, with commit() as
 * a separate step.
 */
package com.apptimize;

import org.json.JSONObject;

// Handles the dashboard's editing commands that EventReporter passes on.
public interface EditCommandHandler {
    void handleAdd(JSONObject message);

    void handleRemove(JSONObject message);

    void handleSelect(JSONObject message);

    void handleUpdate(JSONObject message);

    void handleReplace(JSONObject message);

    void handleReset(JSONObject message);

    void commit();
}
