/*
 * Looks the value up in the context's parameters by this filter's name.
 */
package com.apptimize;

// Tests a user attribute.
class KeyFilter extends Filter {
    KeyFilter(String key) {
        super(key);
    }

    @Override
    Object getValue(TargetingContext context) {
        return context.getParameters().get(name);
    }
}
