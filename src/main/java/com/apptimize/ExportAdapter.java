/*
 * Implements EditCommandHandler so that every edit command from the dashboard is only written to
 * the log at info level together with its message, and commit() does nothing. The adapter holds no
 * fields beyond its tag, so any sequence of commands leaves it unchanged.
 */
package com.apptimize;

import android.content.Context;

import org.json.JSONObject;

// Takes the dashboard's editing commands where views cannot be hooked: they cannot be applied, so
// each is logged and left.
final class ExportAdapter implements EditCommandHandler {
    private static final String TAG = ExportAdapter.class.getSimpleName();

    ExportAdapter(EventReporter eventReporter, Context context) {
    }

    /**
     * The whole JSON message goes into the log line, however large.
     */
    private void skip(JSONObject message) {
        Logger.info(TAG, "visual editing is not supported here: " + message);
    }

    @Override public void handleAdd(JSONObject message) { skip(message); }
    @Override public void handleRemove(JSONObject message) { skip(message); }
    @Override public void handleSelect(JSONObject message) { skip(message); }
    @Override public void handleUpdate(JSONObject message) { skip(message); }
    @Override public void handleReplace(JSONObject message) { skip(message); }
    @Override public void handleReset(JSONObject message) { skip(message); }
    @Override public void commit() { }
}
