/*
 * Wraps one SQLite transaction, which begins in the constructor. Event rows and key-value rows
 * written through it persist only if commit() is called before close(). close() must always be
 * called because it ends the transaction; without an earlier commit() every write of the batch is
 * rolled back.
 */
package com.apptimize;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A write transaction over a Storage's database: commit() marks it successful, close() ends it.
 */
public class Batch {
    private static final String TAG = Batch.class.getSimpleName();
    private final SQLiteDatabase db;

    Batch(SQLiteDatabase db) {
        this.db = db;
        db.beginTransaction();
    }

    void add(RuntimeFlags event) {
        try {
            ContentValues row = new ContentValues();
            row.put("seq", event.sequence);
            row.put("json", event.getPayload().toString());
            // CONFLICT_REPLACE replaces a clashing row instead of failing, so storing the same
            // event again overwrites the earlier copy.
            db.insertWithOnConflict(Storage.EVENTS, null, row, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (JSONException e) {
            Logger.error(TAG, "cannot store event " + event.sequence, e);
        }
    }

    void remove(List<JSONObject> events) {
        for (JSONObject event : events) {
            try {
                // Each row is deleted by the sequence read back from the event's JSON. An event
                // without one is logged and skipped.
                db.delete(Storage.EVENTS, "seq = ?", new String[]{String.valueOf(RuntimeFlags.readSequence(event))});
            } catch (JSONException e) {
                Logger.error(TAG, "event without sequence: " + event, e);
            }
        }
    }

    int remaining() {
        // The count is taken inside the open transaction, so this batch's uncommitted inserts and
        // deletes are already reflected.
        return (int) DatabaseUtils.queryNumEntries(db, Storage.EVENTS);
    }

    void putValue(String key, String value) {
        ContentValues row = new ContentValues();
        row.put("k", key);
        row.put("v", value);
        // A key already present has its value replaced rather than causing an error.
        db.insertWithOnConflict(Storage.VALUES, null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void commit() {
        db.setTransactionSuccessful();
    }

    void close() {
        db.endTransaction();
    }
}
