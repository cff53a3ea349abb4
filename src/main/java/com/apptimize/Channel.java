package com.apptimize;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

// Shares a part's state with its peers in the app's other processes: invoke() calls the method
// registered under that name on each peer's part, with the checksum of the state it leads to; a
// peer already in that state skips it. With one process there is no peer and a send reaches nobody.
class Channel {
    private static final String TAG = Channel.class.getSimpleName();
    private final Object target;
    private final Map<String, Method> methods;
    private final List<Channel> peers = new CopyOnWriteArrayList<>();
    private volatile long checksum;

    Channel(Object target, Map<String, Method> methods) {
        this.target = target;
        this.methods = methods;
        for (Method method : methods.values()) {
            method.setAccessible(true);
        }
    }

    void addPeer(Channel peer) {
        peers.add(peer);
    }

    // the checksum of this side's state
    void update(long checksum) {
        this.checksum = checksum;
    }

    void invoke(String name, long checksum, Object... args) {
        update(checksum);
        for (Channel peer : peers) {
            peer.receive(name, checksum, args);
        }
    }

    private void receive(String name, long checksum, Object[] args) {
        Method method = methods.get(name);
        if (method == null || checksum == this.checksum) {
            return;
        }
        try {
            method.invoke(target, args);
            update(checksum);
        } catch (Exception e) {
            Logger.warn(TAG, "cannot deliver " + name + " to " + target, e);
        }
    }
}
