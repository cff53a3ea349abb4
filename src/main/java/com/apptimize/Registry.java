/*
 * getStorage builds a fresh Storage on every call, so callers never share an instance through it.
 * register keeps only the last EventSyncer given, under the object's lock.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.Executor;

/**
 * Opens the SDK's stores and keeps the EventSyncer of the process once it has registered.
 */
public class Registry {
    private EventSyncer syncer;

    static Storage getStorage(Context context, StorageType type, Executor worker) {
        return new Storage(context, type, worker);
    }

    synchronized void register(EventSyncer syncer) {
        this.syncer = syncer;
    }
}
