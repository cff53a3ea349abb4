/*
 * A type with no instances; ActivityState's constructor takes one as a parameter.
 */
package com.apptimize;

// The marker type of a synthetic accessor constructor; never instantiated.
final class AccessMarker {
    private AccessMarker() {}
}
