/*
 * Tracks the resumed Activity and a FIFO queue of actions. Every method takes the instance lock,
 * so lifecycle callbacks and pollers on other threads see one consistent state.
 */
package com.apptimize;

import android.app.Activity;

import java.util.LinkedList;
import java.util.Queue;

// The resumed Activity, if any, and the actions waiting for one.
final class ActivityState {
    private final Queue<ActivityAction> waiting = new LinkedList<>();
    private Activity current;

    ActivityState(ActivityRunner runner, AccessMarker marker) {
    }

    synchronized void onResumed(Activity activity) {
        current = activity;
    }

    synchronized void onPaused(Activity activity) {
        // A pause for any Activity other than the current one is ignored, so a late pause that
        // arrives after the next resume doesn't clear it.
        if (current == activity) {
            current = null;
        }
    }

    synchronized Activity current() {
        return current;
    }

    synchronized void enqueue(ActivityAction action) {
        waiting.add(action);
    }

    // the next action, while the Activity is still the resumed one
    synchronized ActivityAction poll(Activity activity) {
        // The comparison is by identity: a poll for a paused or replaced Activity returns null and
        // leaves the queue untouched.
        return current == activity ? waiting.poll() : null;
    }
}
