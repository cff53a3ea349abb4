/*
 * Hook callback that notifies DialogListeners registered on a DialogTracker when a hooked method
 * is called on a Dialog. Receivers that are not Dialogs are logged with a format string and
 * ignored.
 */
package com.apptimize;

import android.app.Dialog;

import java.lang.reflect.Method;

class DialogInvocationHandler extends MethodHook
{

    /**
     * Source of the listeners notified on each call.
     */
    final DialogTracker dialogTracker;
    private static final String UNEXPECTED_TARGET_FORMAT;

    static {
        // XOR-decodes the literal with a repeating five-value key
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 74;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 8;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 89;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        UNEXPECTED_TARGET_FORMAT = new String(chars).intern();
    }

    DialogInvocationHandler(final DialogTracker dialogTracker) {
        this.dialogTracker = dialogTracker;
    }

    @Override
    public void invoke(final Method method, final Object receiver, final Object[] args) {
        if (!(receiver instanceof Dialog)) {
            // A null receiver also lands here, because null is not an instance of Dialog.
            Logger.warn(DialogTracker.TAG, String.format(DialogInvocationHandler.UNEXPECTED_TARGET_FORMAT, receiver));
            return;
        }
        // Each listener gets a new DialogEvent carrying the dialog and a null second argument.
        // When ConfigValues.flags is nonzero, the loop stops after the first listener.
        for (final DialogListener listener : this.dialogTracker.listeners) {
            listener.onEvent(new DialogEvent(receiver, null));
            if (ConfigValues.flags != 0) {
                break;
            }
        }
        return;
    }
}
