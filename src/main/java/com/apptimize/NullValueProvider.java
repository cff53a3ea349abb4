/*
 * A KeyValueProvider whose lookup returns null for every name.
 */
package com.apptimize;

public class NullValueProvider implements KeyValueProvider {
    @Override
    public Object lookup(String name) {
        return null;
    }
}
