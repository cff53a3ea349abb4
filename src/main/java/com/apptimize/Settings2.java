package com.apptimize;

// The scope of all the attributes: what each event carries and what developer mode lists.
final class Settings2 implements AttributeScope {
    private static final Settings2 INSTANCE = new Settings2();

    static Settings2 getInstance() {
        return INSTANCE;
    }
}
