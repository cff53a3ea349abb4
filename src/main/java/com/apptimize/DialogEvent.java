/*
 * Wraps the shown dialog; a non-Dialog argument throws ClassCastException.
 */
package com.apptimize;

import android.app.Dialog;

// A dialog was shown.
final class DialogEvent {
    final Dialog dialog;

    DialogEvent(Object dialog, AccessMarker marker) {
        this.dialog = (Dialog) dialog;
    }
}
