/*
 * Callers get a read-only view of the map. It still shows later changes made through the map
 * passed to the constructor, which is not copied.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Map;

// The attributes of the app's current session, which targeting conditions can read.
class SessionInfo {
    private final Map<String, Object> session;

    SessionInfo(Map<String, Object> session) {
        this.session = session;
    }

    Map<String, Object> getSession() {
        return Collections.unmodifiableMap(session);
    }
}
