/*
 * Handlers register under a key. start() calls load on every handler of every key. schedule() runs
 * start() once more after a delay on a shared timer thread. trigger(key) calls save only on that
 * key's handlers, in the order they were added. Every method synchronizes on the scheduler, so a
 * delayed load never overlaps registration or a save.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

// Keeps a ConfigFetcher's metadata in its store through its handlers: they load it at start and
// again when a refresh is scheduled, and save it when triggered.
class TaskScheduler {
    static final String DEFAULT_KEY = "";
    static final String STORE_KEY = "metadata";
    /**
     * One timer serves every scheduler. Its thread is a daemon, so it does not keep the JVM from
     * exiting.
     */
    private static final java.util.Timer DELAYED = new java.util.Timer(true);

    private final Storage storage;
    private final Map<String, List<Handler>> handlers = new HashMap<>();
    private TimerTask refresh;

    interface Handler {
        default void load(Storage storage) {
        }

        default void save(Storage storage) {
        }
    }

    TaskScheduler(ConfigFetcher owner, Storage storage, Config config) {
        this.storage = storage;
    }

    synchronized void addHandler(String key, Handler handler) {
        if (!handlers.containsKey(key)) {
            handlers.put(key, new ArrayList<Handler>());
        }
        handlers.get(key).add(handler);
    }

    synchronized void start() {
        for (List<Handler> list : handlers.values()) {
            for (Handler handler : list) {
                handler.load(storage);
            }
        }
    }

    synchronized void stop() {
        if (refresh != null) {
            refresh.cancel();
            refresh = null;
        }
    }

    synchronized void schedule(long delayMs) {
        // Cancels any pending refresh first, so only the latest delay counts. A new TimerTask is
        // built each time because java.util.Timer rejects a task that was already scheduled.
        stop();
        refresh = new TimerTask() {
            @Override
            public void run() {
                start();
            }
        };
        DELAYED.schedule(refresh, delayMs);
    }

    synchronized void trigger(String key) {
        List<Handler> list = handlers.get(key);
        // An unknown key leaves list null, and the loop then runs zero times.
        for (int i = 0; list != null && i < list.size(); i++) {
            list.get(i).save(storage);
        }
    }
}
