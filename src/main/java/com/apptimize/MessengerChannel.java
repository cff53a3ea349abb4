package com.apptimize;

import android.os.Message;
import android.os.Messenger;

/**
 * Abstract contract for a channel built on an Android Messenger: it exposes the Messenger, handles
 * incoming messages, and sends messages or named events with a version.
 */
abstract class MessengerChannel {

    abstract Messenger getMessenger();
    abstract void handleMessage(Message msg);
    abstract void sendMessage(Message msg);
    abstract void sendEvent(String name, long version);

}
