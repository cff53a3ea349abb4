/*
 * Two static helpers that only read the view and its parent; neither one changes anything.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.widget.TextView;

// Where a view's parent lies in its window, and what the view shows.
final class ViewUtils {
    static Point getOffset(View view) {
        int[] location = new int[2];
        // A view with no parent, or whose parent is not a View, gets the offset (0, 0).
        if (view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            parent.getLocationInWindow(location);
            // The parent's scroll is subtracted. For example, a parent at window x=100 that is
            // scrolled by 30 gives x=70, the point where its unscrolled content begins.
            location[0] -= parent.getScrollX();
            location[1] -= parent.getScrollY();
        }
        return new Point(location[0], location[1]);
    }

    static String getDetails(View view) {
        // A TextView gives its text and any other view gives its content description. A null from
        // either becomes an empty string.
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        return shown == null ? "" : shown.toString();
    }
}
