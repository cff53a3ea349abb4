package com.apptimize;

final class BuildConfig {
    static final boolean DEBUG = false;
    static final boolean disableHooks = false;
    static final boolean serializationCheck = false;
}
