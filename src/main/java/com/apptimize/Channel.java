/*
 * Keeps the latest checksum in a volatile field, so every thread reads the last value set. A send
 * goes through the connection only when one was given.
 */
package com.apptimize;

// Shares a part's state with its peers in the app's other processes through the connection (the messenger
// channel): invoke() calls the method registered under that name on each peer's part, with the checksum of the
// state it leads to; a peer already in that state skips it. With one process there is no peer and a send
// reaches nobody.
class Channel {
    private final MessageProcessor connection;
    private volatile long checksum;

    Channel(MessageProcessor connection) {
        this.connection = connection;
    }

    // the checksum of this side's state
    void update(long checksum) {
        this.checksum = checksum;
    }

    /**
     * The checksum is recorded before anything is sent. Even with a null connection, this side's
     * checksum still moves to the new state.
     */
    void invoke(String name, long checksum, Object... args) {
        update(checksum);
        if (connection == null) {
            return;
        }
        // Without arguments a plain event carries the name and checksum. With arguments, a
        // NOTIFICATION call carries them as well.
        if (args.length == 0) {
            connection.sendEvent(name, checksum);
        } else {
            connection.sendCall(MessageType.NOTIFICATION, name, checksum, args);
        }
    }
}
