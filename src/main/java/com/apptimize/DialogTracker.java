/*
 * At construction, registers a hook on Dialog.show and passes itself to the hook's handler. It
 * keeps a copy-on-write list of listeners, so the list can be read safely while listeners are
 * added.
 */
package com.apptimize;

import android.app.Dialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Hooks the dialogs' show() and tells its listeners of each dialog shown.
final class DialogTracker {
    static final String TAG = DialogTracker.class.getSimpleName();
    final List<DialogListener> listeners = new CopyOnWriteArrayList<>();

    DialogTracker(DialogListener listener) {
        listeners.add(listener);
        // The first listener is in the list before the hook is installed.
        HookInstaller.registerCallbackForClass(Dialog.class, "show", new DialogInvocationHandler(this));
    }
}
