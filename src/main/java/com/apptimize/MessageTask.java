/*
 * Runnable that dispatches an Android Message to the owner of its MessageHandler by message.what:
 * a call, an update, a refresh, resetting or finishing the session, or disabling. Codes outside
 * these cases go straight to handleDefault; when the flag is set, the handled cases also end at
 * handleDefault.
 */
package com.apptimize;

import android.os.Message;

class MessageTask implements Runnable {
    final MessageHandler handler;
    final Message message;

    MessageTask(MessageHandler handler, Message message) {
        this.handler = handler;
        this.message = message;
    }

    @Override
    public void run() {
        // When the flag is set, each case falls through into the following steps.
        boolean fallThrough = ControlFlags.enabled;
        switch (message.what) {
            case MessageProcessor.CALL: {
                handler.owner.processMessage(message);
                if (!fallThrough) {
                    return;
                }
            }
            case MessageProcessor.UPDATE: {
                handler.owner.processUpdate(message);
                if (!fallThrough) {
                    return;
                }
            }
            case MessageProcessor.REFRESH: {
                handler.owner.refresh();
                if (!fallThrough) {
                    return;
                }
            }
            case MessageProcessor.SESSION: {
                // With no session the task returns at once, even when falling through, so
                // disabling and handleDefault are both skipped.
                if (handler.owner.session == null) {
                    return;
                }

                // A nonzero arg1 resets the session and zero finishes it; when falling through, a
                // reset is followed by finish as well.
                if (message.arg1 != 0) {
                    handler.owner.session.reset();
                    if (!fallThrough) {
                        return;
                    }
                }
                handler.owner.session.finish();
                if (!fallThrough) {
                    return;
                }
            }
            case MessageProcessor.DISABLE: {
                handler.owner.disabled = true;
                Apptimize.disable();
                if (!fallThrough) {
                    return;
                }
                // Reached only when falling through, so handleDefault runs after disabling.
                break;
            }
            default: {
                break;
            }
        }
        handler.handleDefault(message);
    }
}
