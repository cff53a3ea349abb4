/*
 * Reuses ResultNotifier with an empty Payload: an empty variant map, no left items and -1 as its
 * change time. Handlers therefore get the call without any variants of their own.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;

// Another process applied new metadata: tells this process's result handlers, with no results
// of their own to carry.
class ReloadTask implements Runnable {
    private final SyncManager owner;

    ReloadTask(SyncManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        new ResultNotifier(owner, new Payload(new HashMap<Long, VariantInfo>(), new ArrayList<VariantInfo>(), -1L)).run();
    }
}
