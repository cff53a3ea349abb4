/*
 * Reads the stored metadata string, parses it into MetaMetaData and sets it as the fetcher's
 * cached config. If nothing is stored, the fetcher keeps what it has. Unreadable JSON or an
 * invalid condition is logged and reported as CONFIG_ERROR, and it also leaves the fetcher
 * untouched. Separately, recordInstallTime keeps the first-start time in private
 * SharedPreferences.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

// Loads the metadata kept in the fetcher's store into the fetcher.
class ConfigLoader implements TaskScheduler.Handler {
    private static final String TAG = ConfigLoader.class.getSimpleName();
    private static final String INSTALL_TIME = "installTime";
    private final ConfigFetcher fetcher;
    private final Config config;

    ConfigLoader(ConfigFetcher fetcher, Config config) {
        this.fetcher = fetcher;
        this.config = config;
    }

    @Override
    public void load(Storage storage) {
        String stored = storage.read();
        if (stored == null) {
            return;
        }
        try {
            MetaMetaData metaData = MetaMetaData.parse(new JSONObject(stored), config);
            // The assignment is made while holding the fetcher's monitor, so readers that lock on
            // the fetcher see the fully parsed object.
            synchronized (fetcher) {
                fetcher.cachedConfig = metaData;
            }
        } catch (JSONException | InvalidConditionException e) {
            Logger.warn(TAG, "stored metadata unreadable", e);
            config.getReporter().report(ApptimizeEvent.CONFIG_ERROR, e);
        }
    }

    // the time of this first start of the SDK in the app, null on any later start
    static Long recordInstallTime(Context context, Config config) {
        SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // Whether the key exists is all that matters here; the stored time is never read back.
        if (preferences.contains(INSTALL_TIME)) {
            return null;
        }
        long now = config.getTimer().now();
        // apply() updates the preferences in memory at once and writes to disk in the background.
        // The first start returns its time t, and every later start returns null.
        preferences.edit().putLong(INSTALL_TIME, now).apply();
        return now;
    }
}
