/*
 * Wraps one SQLite database. Reads go through EventDatabase.beginRead, which returns a source
 * already inside a transaction that the caller must end. Value writes wait in Cache until the
 * worker flushes them in one Batch. Cache.get checks unflushed values before the database, so a
 * value can be read right after put. read and readMap are thin layers over Cache.get.
 */
package com.apptimize;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store of the SDK: one SQLite database of events (ordered by sequence number) and of values by
 * key. A DURABLE store is a file, a NON_DURABLE one lives in memory for the process.
 */
public class Storage {
    private static final String TAG = Storage.class.getSimpleName();
    static final String EVENTS = "events";
    static final String VALUES = "vals";

    private final EventDatabase database;
    private final Cache cache;

    Storage(Context context, StorageType type, Executor worker) {
        database = new EventDatabase(context, type == StorageType.DURABLE ? "sdk_store.db" : null);
        cache = new Cache(worker);
    }

    EventDatabase database() {
        return database;
    }

    Cache getCache() {
        return cache;
    }

    /** The metadata the store keeps, as ConfigFetcher saved it. */
    String read() {
        return cache.get(TaskScheduler.STORE_KEY);
    }

    /** The map kept as JSON under the key; empty when there is none or it can't be read. */
    <V> Map<String, V> readMap(String key) {
        String stored = cache.get(key);
        if (stored != null) {
            try {
                return JsonMapParser.toMap(new JSONObject(stored));
            } catch (JSONException e) {
                Logger.error(TAG, "unreadable " + key, e);
            }
        }
        return new HashMap<>();
    }

    final class EventDatabase extends SQLiteOpenHelper {
        EventDatabase(Context context, String name) {
            super(context, name, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // As INTEGER PRIMARY KEY, seq is SQLite's rowid alias, which getAll and latestEvent
            // order by. The primary key on k allows one row per value key.
            db.execSQL("CREATE TABLE " + EVENTS + " (seq INTEGER PRIMARY KEY, json TEXT NOT NULL)");
            db.execSQL("CREATE TABLE " + VALUES + " (k TEXT PRIMARY KEY, v TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /** A store that cannot be opened reads as empty. */
        DataSource beginRead() {
            DataSource source;
            try {
                source = new Reader(getWritableDatabase());
            } catch (SQLiteException e) {
                Logger.error(TAG, "cannot open the store", e);
                source = new NullDataSource(null);
            }
            // start() runs here, so the caller gets a source already inside its transaction and
            // must end it in a finally block, as Cache.get does.
            source.start();
            return source;
        }

        Batch beginWrite() {
            // Unlike beginRead, a failure to open the database here reaches the caller.
            // Cache.flush calls this before its try block.
            return new Batch(getWritableDatabase());
        }
    }

    /**
     * Each query runs inside the transaction that start() opened. If end() comes without
     * markSuccessful, SQLite rolls the transaction back, which for these reads only discards it.
     */
    private static final class Reader implements DataSource {
        private final SQLiteDatabase db;

        Reader(SQLiteDatabase db) {
            this.db = db;
        }

        @Override
        public void start() {
            db.beginTransactionNonExclusive();
        }

        @Override
        public void end() {
            db.endTransaction();
        }

        @Override
        public void markSuccessful() {
            db.setTransactionSuccessful();
        }

        @Override
        public String getValue(String key) {
            // The key is passed as a bind argument. A missing row and a stored SQL NULL both
            // return null.
            Cursor cursor = db.rawQuery("SELECT v FROM " + VALUES + " WHERE k = ?", new String[]{key});
            try {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        }

        @Override
        public List<JSONObject> getAll() {
            return events("SELECT json FROM " + EVENTS + " ORDER BY seq");
        }

        @Override
        public int count() {
            // Counts every row, readable or not, so it can exceed getAll().size() when some stored
            // JSON fails to parse.
            return (int) DatabaseUtils.queryNumEntries(db, EVENTS);
        }

        @Override
        public JSONObject latestEvent() {
            // Reads only the row with the highest seq. If that row's JSON is unreadable, the list
            // is empty and null comes back even though older events exist.
            List<JSONObject> latest = events("SELECT json FROM " + EVENTS + " ORDER BY seq DESC LIMIT 1");
            return latest.isEmpty() ? null : latest.get(0);
        }

        private List<JSONObject> events(String sql) {
            List<JSONObject> events = new ArrayList<JSONObject>();
            Cursor cursor = db.rawQuery(sql, null);
            try {
                while (cursor.moveToNext()) {
                    try {
                        events.add(new JSONObject(cursor.getString(0)));
                    } catch (JSONException e) {
                        Logger.error(TAG, "unreadable stored event", e);
                    }
                }
            } finally {
                cursor.close();
            }
            return events;
        }
    }

    /**
     * Values by key; a value put reaches the database when the cache is flushed, which put()
     * schedules on the worker.
     */
    final class Cache {
        private final Executor worker;
        /**
         * Values put since the last successful flush, written together in one batch.
         */
        private final Map<String, String> pending = new HashMap<String, String>();

        Cache(Executor worker) {
            this.worker = worker;
        }

        synchronized String get(String key) {
            // containsKey is used rather than a null check on get, so a pending null still wins
            // over the row in the database.
            if (pending.containsKey(key)) {
                return pending.get(key);
            }
            // markSuccessful comes before end, and end sits in finally, so the read transaction
            // closes even when getValue throws.
            DataSource source = database.beginRead();
            try {
                String value = source.getValue(key);
                source.markSuccessful();
                return value;
            } finally {
                source.end();
            }
        }

        synchronized void put(String key, String value) {
            // Only the first put into an empty map schedules a flush, and later puts join that
            // batch. Example: put(a) then put(b) before the worker runs queue one flush that
            // writes both.
            if (pending.isEmpty()) {
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        flush();
                    }
                });
            }
            // Adding after scheduling is fine: flush shares this lock, so it cannot run until put
            // returns.
            pending.put(key, value);
        }

        /**
         * Runs on the worker while holding the cache lock, so get and put wait for the database
         * write to finish.
         */
        synchronized void flush() {
            if (pending.isEmpty()) {
                return;
            }
            Batch batch = database.beginWrite();
            try {
                for (Map.Entry<String, String> entry : pending.entrySet()) {
                    batch.putValue(entry.getKey(), entry.getValue());
                }
                batch.commit();
                // pending is cleared only after commit returns. If the write throws, the values
                // stay pending and get keeps returning them.
                pending.clear();
            } finally {
                batch.close();
            }
        }
    }
}
