/*
 * Keeps the latest config object and exchanges it through a channel bound to this instance by
 * reflection, with a TaskScheduler that loads and listens for configs. The constructor creates the
 * scheduler, registers a loader and a listener handler, binds the private parseConfig as the
 * channel's callback and then starts the scheduler. setConfig stores a config and publishes it
 * with its checksum over the channel, and parseConfig rebuilds cachedConfig from a map that the
 * channel delivers. The checksum is computed from the cached config's JSON as a map. Any JSON or
 * condition error is logged and reported as a config error instead of being thrown.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;

public class ConfigFetcher implements Scheduler {

    /**
     * Assigned at the end of the static initializer, once the string table is filled.
     */
    static final String TAG;
    private final TaskScheduler taskScheduler;
    private Channel channel;
    /**
     * Selects which of two table prefixes begins the channel name built in the constructor.
     */
    private boolean forceRefresh;
    private Config settings;
    /**
     * Holds the most recently stored or parsed config, or null before either; getChecksum has a
     * separate result for null.
     */
    MetaMetaData cachedConfig;
    private static final String[] STRINGS;

    // Decodes the string table.
    static {
        String[] strings = new String[10];
        int slot = 0;
        String encoded = "";
        int step = -1;

        // Each pass XORs the current text character by character with a key picked by position mod
        // 5, interns the result and stores it in slot; step starts at -1, so the default branch
        // fills slot 0 first, each case then fills the next slot, and case 8 fills slot 9,
        // publishes the array and sets TAG before leaving the loop.
        decoding:
        while (true) {
            char[] chars = encoded.toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                // This default stays in effect only when pos % 5 is 3, because that case just
                // breaks; for example pos 7 gives 7 % 5 = 2 and key 76.
                int key = 60;
                switch (pos % 5) {
                    case 0:
                        key = 100;
                        break;
                    case 1:
                        key = 65;
                        break;
                    case 2:
                        key = 76;
                        break;
                    case 3:
                        break;
                    default:
                        key = 104;
                        break;
                }
                chars[pos] = (char) (key ^ chars[pos]);
            }
            String decoded = new String(chars).intern();
            switch (step) {
                case 0:
                    strings[slot] = decoded;
                    step = 1;
                    slot = 2;
                    encoded = "";
                    continue;
                case 1:
                    strings[slot] = decoded;
                    step = 2;
                    slot = 3;
                    encoded = "";
                    continue;
                case 2:
                    strings[slot] = decoded;
                    step = 3;
                    slot = 4;
                    encoded = "";
                    continue;
                case 3:
                    strings[slot] = decoded;
                    step = 4;
                    slot = 5;
                    encoded = "";
                    continue;
                case 4:
                    strings[slot] = decoded;
                    step = 5;
                    slot = 6;
                    encoded = "";
                    continue;
                case 5:
                    strings[slot] = decoded;
                    step = 6;
                    slot = 7;
                    encoded = "";
                    continue;
                case 6:
                    strings[slot] = decoded;
                    step = 7;
                    slot = 8;
                    encoded = "";
                    continue;
                case 7:
                    strings[slot] = decoded;
                    step = 8;
                    slot = 9;
                    encoded = "";
                    continue;
                case 8:
                    strings[slot] = decoded;
                    STRINGS = strings;
                    TAG = ConfigFetcher.class.getSimpleName();
                    break decoding;
                default:
                    strings[slot] = decoded;
                    step = 0;
                    slot = 1;
                    encoded = "";
            }
        }
    }

    public ConfigFetcher(Storage storage, Config settings, boolean forceRefresh) {
        // Both handlers go under the same default key, the loader first and then the listener.
        this.taskScheduler = new TaskScheduler(this, storage, settings);
        this.settings = settings;
        this.forceRefresh = forceRefresh;
        this.taskScheduler.addHandler(TaskScheduler.DEFAULT_KEY, new ConfigLoader(this, settings));
        this.taskScheduler.addHandler(TaskScheduler.DEFAULT_KEY, new ConfigListener(this, settings));
        try {
            // The name is one of two table prefixes followed by the full class name, so the two
            // modes produce different channel names.
            String name = forceRefresh ? STRINGS[6] + getClass().getName() : STRINGS[7] + getClass().getName();
            // Binds the config callback through reflection.
            this.channel = new MethodBinder(this).withMethod(STRINGS[8], ConfigFetcher.class.getDeclaredMethod("parseConfig", Map.class)).withName(name).build(settings.getOptions());
        } catch (NoSuchMethodException e) {
            // If parseConfig cannot be found, the failure is only logged and construction goes on
            // to start().
            Logger.warn(TAG, STRINGS[9], e);
        }
        // Runs last, so the scheduler starts with both handlers registered and the channel bound.
        start();
    }

    @Override
    public long getChecksum() {
        if (cachedConfig == null) {
            // With no config cached, a fixed constant is returned and nothing is hashed.
            return 334071097L;
        }
        try {
            // Serializes the config to JSON, converts it to a map and hashes that; on a
            // JSONException it logs, reports and returns 0.
            return CryptoUtils.computeChecksum(JsonMapParser.toMap(cachedConfig.toJson()));
        } catch (JSONException exc) {
            Logger.error(TAG, STRINGS[3], exc);
            settings.getReporter().report(ApptimizeEvent.CONFIG_ERROR, exc);
            return 0;
        }
    }

    @Override
    public void start() {
        this.taskScheduler.start();
    }

    @Override
    public void stop() {
        this.taskScheduler.stop();
    }

    @Override
    public void reset() {
        // Pushes the current checksum to the channel, which is the fixed constant when no config
        // is cached.
        this.channel.update(this.getChecksum());
    }

    void refreshIfNeeded() {
        if (this.settings.getOptions().isEnabled()) {
            // Scheduling happens only while the options are enabled; otherwise the call does
            // nothing.
            this.taskScheduler.schedule(50);
        }
    }

    void fetchConfig() {
        this.taskScheduler.trigger(STRINGS[2]);
    }

    /**
     * Synchronized with getConfig and parseConfig. The new config is stored before it is
     * serialized, so a JSON failure still leaves it cached even though it is never sent over the
     * channel.
     */
    protected synchronized void setConfig(MetaMetaData metaMetaData) {
        this.cachedConfig = metaMetaData;
        try {
            Map map = JsonMapParser.toMap(this.cachedConfig.toJson());
            this.channel.invoke(STRINGS[1], this.getChecksum(), new Object[]{map});
        } catch (JSONException e) {
            Logger.severe(TAG, STRINGS[0], e);
            this.settings.getReporter().report(ApptimizeEvent.CONFIG_ERROR, e);
        }
    }

    protected synchronized MetaMetaData getConfig() {
        return this.cachedConfig;
    }

    /**
     * Reached through the channel binding made in the constructor. On either error, cachedConfig
     * keeps its previous value.
     */
    private synchronized void parseConfig(Map<Object, Object> map) {
        try {
            this.cachedConfig = MetaMetaData.parse(JsonMapParser.fromMap(map), this.settings);
        } catch (JSONException e) {
            Logger.severe(TAG, STRINGS[5], e);
            this.settings.getReporter().report(ApptimizeEvent.CONFIG_ERROR, e);
        } catch (InvalidConditionException e) {
            Logger.severe(TAG, STRINGS[4], e);
            this.settings.getReporter().report(ApptimizeEvent.CONFIG_ERROR, e);
        }
    }
}
