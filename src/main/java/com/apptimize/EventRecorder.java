/*
 * Builds one SessionInfo at construction from the config's session id and the construction time.
 * It hands out copies of its tag map rather than the map itself.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

// The source of what targeting reads besides the attributes: the session of this start of the SDK,
// and the tags the user holds (none are given to it in this build).
class EventRecorder {
    private final SessionInfo session;
    private final Map<String, Set<String>> tags = new HashMap<>();
    private ExperimentSourceListener listener;

    EventRecorder(Storage storage, Config config, RequestSigner signer, ActivityRunner runner, Executor worker) {
        Map<String, Object> values = new HashMap<>();
        values.put("sessionId", config.getSession().getId());
        // The session start is the moment this recorder is built, in epoch milliseconds.
        values.put("sessionStart", System.currentTimeMillis());
        session = new SessionInfo(values);
    }

    synchronized void setListener(ExperimentSourceListener listener) {
        this.listener = listener;
    }

    SessionInfo getSession() {
        return session;
    }

    // the source needs nothing prepared before a task applies
    Tracker newTracker() {
        return new NoopTracker();
    }

    synchronized Map<String, Set<String>> getTags() {
        // The copy is shallow: callers get a new outer map that holds the same Set instances.
        return new HashMap<>(tags);
    }
}
