/*
 * Adds only the scope string to OperationBuilder; the Visitor goes straight to the superclass.
 */
package com.apptimize;

// An OperationBuilder for one user: its scope (the client id) places the user in each test's buckets.
class ScopedOperationBuilder extends OperationBuilder {
    final String scope;

    ScopedOperationBuilder(String scope, Visitor visitor) {
        super(visitor);
        this.scope = scope;
    }
}
