/*
 * Looks the filter's name up in the targeting context's store.
 */
package com.apptimize;

// Tests a value of the device and the app (the store); a value of dotted numbers compares as a version.
class ProfileFilter extends Filter {
    ProfileFilter(String key) {
        super(key);
    }

    @Override
    Object getValue(TargetingContext context) {
        return context.getStore().get(name);
    }

    @Override
    boolean isVersion(TargetingContext context) {
        Object value = getValue(context);
        // "2.10.1" and "7" count as versions; "2.x", "1.", an empty string or a value that is not
        // a String do not.
        return value instanceof String && ((String) value).matches("\\d+(\\.\\d+)*");
    }
}
