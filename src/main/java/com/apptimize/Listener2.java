package com.apptimize;

// Told of the dialogs shown.
interface Listener2 {
    void onEvent(DialogEvent event);
}
