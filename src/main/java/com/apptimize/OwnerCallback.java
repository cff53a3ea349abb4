/*
 * Forwards a notification to the `ActivityRunner` it was constructed with by calling
 * `checkResumed()` on it.
 */
package com.apptimize;

public class OwnerCallback {

    final ActivityRunner owner;

    public OwnerCallback(ActivityRunner owner) {
        this.owner = owner;
    }

    public void notifyOwner() {
        this.owner.checkResumed();
    }
}
