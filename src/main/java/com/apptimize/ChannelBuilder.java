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
        methods.put(name, method);
        return this;
    }

    // the connection to the other processes is the peers that are registered on the channel
    Channel build(Timer connection) {
        return new Channel(target, methods);
    }
}
