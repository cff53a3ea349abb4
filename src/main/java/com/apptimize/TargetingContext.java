/*
 * All fields are final. Each with* method returns a new context that differs in one part and
 * shares every other map, so a base context can be reused for each client or session.
 * getParameters flattens the attribute maps into a fresh map on every call. The other getters
 * return the held maps themselves.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// What targeting conditions are evaluated against: the store, the user's attributes (with the
// feature flags, the client attributes and the session's), the device and app profile (defaults),
// the tags the user holds, the collected URL templates and the metadata version.
class TargetingContext {
    private final Store store;
    private final Map<String, Object> userAttributes;
    private final Map<String, Object> defaultAttributes;
    private final Map<String, Boolean> featureFlags;
    private final Map<String, Set<String>> tags;
    private final ResultCollector configuration;
    private final int revision;
    private final Map<String, Object> clientAttributes;
    private final Map<String, Object> session;

    TargetingContext(Store store, Map<String, Object> userAttributes, Map<String, Object> defaultAttributes, Map<String, Boolean> featureFlags,
             List<Map<String, Object>> metadata, Map<String, Set<String>> tags, ResultCollector configuration, int revision) {
        // Client attributes and the session start as immutable empty maps, so getParameters takes
        // nothing from them until withClientAttributes or withSession supplies maps.
        this(store, userAttributes, defaultAttributes, featureFlags, tags, configuration, revision,
                Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
    }

    private TargetingContext(Store store, Map<String, Object> userAttributes, Map<String, Object> defaultAttributes, Map<String, Boolean> featureFlags,
                     Map<String, Set<String>> tags, ResultCollector configuration, int revision, Map<String, Object> clientAttributes,
                     Map<String, Object> session) {
        // Maps are stored as given, not copied, so changes the caller makes to them later show in
        // this context.
        this.store = store;
        this.userAttributes = userAttributes;
        this.defaultAttributes = defaultAttributes;
        this.featureFlags = featureFlags;
        this.tags = tags;
        this.configuration = configuration;
        this.revision = revision;
        this.clientAttributes = clientAttributes;
        this.session = session;
    }

    TargetingContext withClientAttributes(Map<String, Object> attributes) {
        return new TargetingContext(store, userAttributes, defaultAttributes, featureFlags, tags, configuration, revision, attributes, session);
    }

    TargetingContext withSession(Map<String, Object> attributes) {
        return new TargetingContext(store, userAttributes, defaultAttributes, featureFlags, tags, configuration, revision, clientAttributes, attributes);
    }

    /**
     * Changes only the revision that UrlFilter passes to Condition.buildUrl; all maps stay shared.
     */
    TargetingContext withVersion(int version) {
        return new TargetingContext(store, userAttributes, defaultAttributes, featureFlags, tags, configuration, version, clientAttributes, session);
    }

    Store getStore() {
        return store;
    }

    // the user's attributes over the client's, the feature flags and the session's
    Map<String, Object> getParameters() {
        // Starts from a copy of the session, and each later putAll overwrites earlier entries.
        // Example: session {plan: free}, a flag named plan, and user {plan: pro} give plan = pro.
        // The map is new on each call, so callers may change it.
        Map<String, Object> parameters = new HashMap<>(session);
        parameters.putAll(featureFlags);
        parameters.putAll(clientAttributes);
        parameters.putAll(userAttributes);
        return parameters;
    }

    Map<String, Object> getDefaultAttributes() {
        return defaultAttributes;
    }

    Map<String, Set<String>> getTags() {
        return tags;
    }

    ResultCollector getConfiguration() {
        return configuration;
    }

    int getRevision() {
        return revision;
    }
}
