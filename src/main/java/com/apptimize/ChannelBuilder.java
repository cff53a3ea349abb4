/*
 * Collects name-to-Method pairs for one target object. build registers each pair on the given
 * connection, bound to that target, and returns a Channel over the same connection.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

// Builds a part's Channel from the methods it offers its peers, by name.
class ChannelBuilder {
    private final Object target;
    private final Map<String, Method> methods = new HashMap<>();

    ChannelBuilder(Object target) {
        this.target = target;
    }

    ChannelBuilder register(String name, Method method) {
        // Registering the same name again replaces the earlier method.
        methods.put(name, method);
        return this;
    }

    // binds the methods on the connection to the other processes, which the channel sends through
    Channel build(MessageProcessor connection) {
        // The connection is dereferenced once per registered method, so a null connection gets
        // through only when nothing was registered.
        for (Map.Entry<String, Method> entry : methods.entrySet()) {
            connection.register(entry.getKey(), target, entry.getValue());
        }
        return new Channel(connection);
    }
}
