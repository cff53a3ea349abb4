/*
 * Reads only the group's getClipChildren flag and nothing else of the group.
 */
package com.apptimize;

import android.view.ViewGroup;

// Whether a view group clips its children to its bounds (API 18).
final class ViewGroupUtils {
    static boolean describe(ViewGroup group) {
        return group.getClipChildren();
    }
}
