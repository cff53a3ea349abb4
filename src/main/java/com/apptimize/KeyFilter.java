package com.apptimize;

// Tests a user attribute.
class KeyFilter extends Filter {
    KeyFilter(String key) {
        super(key);
    }

    @Override
    Object getValue(Context2 context) {
        return context.getParameters().get(name);
    }
}
