package com.apptimize;

import android.os.Message;

class MessageDispatchTaskCopy implements Runnable {

    final MessageProcessor owner;
    final Message msg;

    MessageDispatchTaskCopy(MessageProcessor owner, Message msg) {
        this.owner = owner;
        this.msg = msg;
    }

    @Override
    public void run() {
        owner.processMessage(msg);
    }
}
