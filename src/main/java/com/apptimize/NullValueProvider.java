package com.apptimize;

public class NullValueProvider implements KeyValueProvider {
    @Override
    public Object lookup(String str) {
        return null;
    }
}
