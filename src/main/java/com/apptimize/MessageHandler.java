/*
 * Moves each incoming peer message off the looper: it copies the message and hands the copy, with
 * itself, to the owning processor's executor as a MessageTask.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// Receives the messages that peer processes send to this process's Messenger and runs them on the worker.
class MessageHandler extends Handler {
    final MessageProcessor owner;

    MessageHandler(MessageProcessor owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        // Copied because the looper recycles the original message as soon as this method returns.
        owner.executor.execute(new MessageTask(this, Message.obtain(msg)));
    }

    /**
     * Gives outside code a way to reach Handler's own handleMessage, which this class overrides.
     */
    void handleDefault(Message msg) {
        super.handleMessage(msg);
    }
}
