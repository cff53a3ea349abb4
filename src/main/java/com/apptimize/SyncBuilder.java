/*
 * create() is the only way to build one, and the constructor fixes the operation's type code.
 */
package com.apptimize;

// A full sync; until another event follows it, recorded view attributes are dropped.
public class SyncBuilder extends Operation<SyncBuilder, RuntimeFlags> {
    private SyncBuilder() {
        type = 14;
    }

    public static SyncBuilder create() {
        return new SyncBuilder();
    }
}
