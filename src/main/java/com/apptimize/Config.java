/*
 * Creates one of each shared service when constructed and hands them out through package-private
 * getters. Every part given the same Config therefore shares one timer, reporter, context,
 * provider, session, options object and messenger connection.
 */
package com.apptimize;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

// The SDK's environment, handed to its parts: the worker thread and clock, the reporter that counts
// the SDK's health events, the client context, the realtime link's connection provider, the session,
// the process options and the messenger channel to the app's other processes.
public class Config {
    private static final String TAG = Config.class.getSimpleName();

    private final Timer timer = new Timer();
    private final Reporter reporter = new Reporter();
    private final ClientContext context = new ClientContext();
    private final ConnectionProvider provider = new ConnectionProvider();
    private final Session session = new Session();
    private final Options options = new Options();
    /**
     * The connection is built on the main looper with AppContext.worker, so constructing a Config
     * depends on both being available.
     */
    private final MessageProcessor connection = new MessageProcessor(Looper.getMainLooper(), AppContext.worker);

    Timer getTimer() { return timer; }
    MessageProcessor getConnection() { return connection; }

    Reporter getReporter() { return reporter; }

    ClientContext getContext() { return context; }
    ConnectionProvider getProvider() { return provider; }
    Session getSession() { return session; }
    Options getOptions() { return options; }

    // Counts the SDK's health events by kind and logs them.
    static final class Reporter {
        /**
         * Counts are keyed by the kind object, so kinds that are equal share one count.
         */
        private final Map<Object, Integer> counts = new HashMap<>();

        /**
         * The first record of a kind stores 1. Recording X twice makes count(X) return 2, while a
         * never-seen Y gives 0.
         */
        synchronized void record(Object kind) {
            Integer n = counts.get(kind);
            counts.put(kind, n == null ? 1 : n + 1);
        }

        synchronized int count(Object kind) {
            Integer n = counts.get(kind);
            return n == null ? 0 : n;
        }

        /**
         * The event is counted, then logged at info level together with its detail.
         */
        void logEvent(ApptimizeEvent event, Object detail) {
            record(event);
            Logger.info(TAG, event + ": " + detail);
        }

        /**
         * A Throwable detail is logged with its stack under the kind's string. Any other detail is
         * joined to the kind on one warning line.
         */
        void report(Object kind, Object detail) {
            record(kind);
            if (detail instanceof Throwable) {
                Logger.warn(TAG, String.valueOf(kind), (Throwable) detail);
            } else {
                Logger.warn(TAG, kind + ": " + detail);
            }
        }

        /**
         * This counts under the tag string, and it joins message and detail with no separator
         * between them.
         */
        void report(String tag, String message, String detail) {
            record(tag);
            Logger.warn(tag, message + detail);
        }

        // nothing is delivered to a subscriber: the events are only counted above
        void register(Object subscriber) {
        }
    }

    static final class Session {
        /**
         * A random UUID is drawn per Config instance, so each new Config starts a new session id.
         */
        private final String id = UUID.randomUUID().toString();

        String getId() { return id; }
    }

    // Whether the SDK's state is shared between the app's processes.
    static final class Options {
        /**
         * Volatile so that a change made by one thread is seen by others without locking; it
         * starts as false.
         */
        volatile boolean enabled;

        boolean isEnabled() { return enabled; }
    }
}
