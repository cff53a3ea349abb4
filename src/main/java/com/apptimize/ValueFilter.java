/*
 * Reads only the default attributes, so user or session attributes never affect it.
 */
package com.apptimize;

// Tests a default attribute.
class ValueFilter extends Filter {
    ValueFilter(String key) {
        super(key);
    }

    @Override
    Object getValue(TargetingContext context) {
        return context.getDefaultAttributes().get(name);
    }
}
