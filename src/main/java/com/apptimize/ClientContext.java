/*
 * Owns one daemon Timer that runs every subscription repeatedly, hands out fresh daemon timers,
 * and holds a set of remote ids.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

// The SDK's client-side context: timers, periodic state checks and the ids enabled remotely.
public class ClientContext {
    /**
     * Used as both the first delay and the period, so a subscription first runs after 10 s and
     * then every 10 s.
     */
    private static final long CHECK_INTERVAL_MS = 10000;
    private final Timer checks = new Timer(ClientContext.class.getSimpleName(), true);
    private final Set<Long> remoteIds = new HashSet<>();

    public Timer newTimer() {
        // Each call creates a separate daemon timer, which never keeps the process alive; the
        // caller owns it.
        return new Timer(true);
    }

    public Subscription subscribe(Runnable runnable) {
        Subscription subscription = new Subscription(runnable);
        checks.schedule(subscription, CHECK_INTERVAL_MS, CHECK_INTERVAL_MS);
        return subscription;
    }

    public Set<Long> getRemoteIds() {
        // The live HashSet is returned rather than a copy, so every caller shares and changes the
        // same set without locking.
        return remoteIds;
    }
}
