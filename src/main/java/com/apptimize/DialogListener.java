/*
 * A single-method callback that receives one DialogEvent per reported dialog.
 */
package com.apptimize;

// Told of the dialogs shown.
interface DialogListener {
    void onEvent(DialogEvent event);
}
