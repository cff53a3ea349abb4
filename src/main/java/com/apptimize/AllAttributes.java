/*
 * A stateless singleton: getInstance always returns the one instance created when the class loads.
 */
package com.apptimize;

// The scope of all the attributes: what each event carries and what developer mode lists.
final class AllAttributes implements AttributeScope {
    private static final AllAttributes INSTANCE = new AllAttributes();

    static AllAttributes getInstance() {
        return INSTANCE;
    }
}
