/*
 * A plain enum whose only members are its four constants.
 */
package com.apptimize;

// How a peer process took a call: done, failed, no method bound under the name yet, or refused while disabled.
enum ResultType {
    SUCCESS, FAILURE, PENDING, CANCELLED
}
