/*
 * Carries reflective method calls and state versions between the app's processes over Android
 * Messengers, and keeps for each bound name the last version seen so that a repeated delivery is
 * not run twice. Outgoing traffic fans out from sendMessage to every registered peer, and a peer
 * whose send fails is dropped. Incoming messages enter through MessageHandler, are copied and
 * handed to the executor, and end in processMessage or processUpdate, which reach the bound
 * methods through invoke. Bindings and versions are concurrent maps, so registering and processing
 * need no lock of their own.
 */
package com.apptimize;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * A process's end of the messenger channel between the app's processes. Methods are bound by name; peers' messages
 * arrive through getMessenger() and run on the executor (MessageTask): 1 a call, 2 a state version (the bound
 * no-argument method reloads the state when the version is new), 3 the session's end (arg1 != 0: reset), 4 forget
 * the versions seen, 5 disable the SDK. A call that wants no answer is skipped when its version is the one seen.
 * Sends go to every peer; with one process there is none and they reach nobody.
 */
class MessageProcessor extends MessengerChannel {
    private static final String TAG = MessageProcessor.class.getSimpleName();
    static final int CALL = 1, UPDATE = 2, SESSION = 3, REFRESH = 4, DISABLE = 5;
    static final String NAME = "name", TIME = "time", TYPE = "type", RESULT = "result", ARGS = "args";

    interface Session {
        void reset();

        void finish();
    }

    final Executor executor;
    private final Messenger messenger;
    /**
     * Copy-on-write, so sendMessage can keep iterating while send removes a peer whose delivery
     * failed.
     */
    private final List<Messenger> peers = new CopyOnWriteArrayList<Messenger>();
    /**
     * Maps a name to {target, method}; registering the same name again replaces the earlier
     * binding.
     */
    private final Map<String, Object[]> bindings = new ConcurrentHashMap<String, Object[]>();
    /**
     * Maps a name to the last version processed; a message that repeats it is not run again until
     * refresh clears the map.
     */
    private final Map<String, Long> versions = new ConcurrentHashMap<String, Long>();
    Session session;
    /**
     * Volatile so that a flag set on another thread is seen by invoke; once true, every call and
     * update returns CANCELLED.
     */
    volatile boolean disabled;

    MessageProcessor(Looper looper, Executor executor) {
        this.executor = executor;
        this.messenger = new Messenger(new MessageHandler(this, looper));
    }

    void register(String name, Object target, Method method) {
        // Lets private methods be bound, done once here rather than on every call.
        method.setAccessible(true);
        bindings.put(name, new Object[]{target, method});
    }

    void addPeer(Messenger peer) {
        peers.add(peer);
    }

    // whether a peer is linked
    boolean isActive() {
        return !peers.isEmpty();
    }

    @Override
    Messenger getMessenger() {
        return messenger;
    }

    // Handles a message of this process itself on the executor.
    @Override
    void handleMessage(Message msg) {
        executor.execute(new MessageDispatchTask(this, Message.obtain(msg)));
    }

    @Override
    void sendMessage(Message msg) {
        // Each peer gets its own copy and msg itself is never sent, so with no peers nothing
        // leaves the process.
        for (Messenger peer : peers) {
            send(peer, Message.obtain(msg));
        }
    }

    // Tells the peers that the state bound under the name is now at the given version.
    @Override
    void sendEvent(String name, long version) {
        sendMessage(message(UPDATE, name, version, null));
    }

    // Calls the method bound under the name in every peer; a REQUEST is answered with a RESPONSE.
    void sendCall(MessageType type, String name, long version, Object... args) {
        Message msg = message(CALL, name, version, args);
        // The type is added after message() has built the data; replyTo lets a peer that answers
        // send its RESPONSE back to this process's messenger.
        msg.getData().putInt(TYPE, type.ordinal());
        msg.replyTo = messenger;
        sendMessage(msg);
    }

    // the arguments travel in the data, serialized, so that the message can be parcelled to another process
    private static Message message(int what, String name, long version, Object[] args) {
        // The message has no target handler; it is only ever delivered through a Messenger.
        Message msg = Message.obtain(null, what);
        Bundle data = new Bundle();
        data.putString(NAME, name);
        data.putLong(TIME, version);
        // Null args are stored as null, and invoke treats that as no arguments.
        data.putSerializable(ARGS, args);
        msg.setData(data);
        return msg;
    }

    private void send(Messenger peer, Message msg) {
        try {
            peer.send(msg);
        } catch (RemoteException e) {
            Logger.warn(TAG, "peer gone", e);
            // A peer that throws RemoteException is dropped for good and gets no later messages.
            peers.remove(peer);
        }
    }

    void processMessage(Message msg) {
        Bundle data = msg.getData();
        String name = data.getString(NAME);
        // A message with no TYPE in its data reads as 0, the first MessageType.
        MessageType type = MessageType.values()[data.getInt(TYPE)];
        switch (EnumOrdinalMaps.messageTypeOrdinals[type.ordinal()]) {
            case 1: {
                // The answer carries the same name and version, plus the ordinal of invoke's
                // result under RESULT; without a replyTo the result is dropped.
                Message answer = message(CALL, name, data.getLong(TIME), null);
                answer.getData().putInt(TYPE, MessageType.RESPONSE.ordinal());
                answer.getData().putInt(RESULT, invoke(name, (Object[]) data.getSerializable(ARGS)).ordinal());
                if (msg.replyTo != null) {
                    send(msg.replyTo, answer);
                }
                break;
            }
            case 2: {
                // RESULT holds the ResultType ordinal a peer wrote into its answer; here it is
                // only logged and nothing is retried.
                ResultType result = ResultType.values()[data.getInt(RESULT)];
                switch (EnumOrdinalMaps.resultTypeOrdinals[result.ordinal()]) {
                    case 1:
                        Logger.verbose(TAG, name + ": done");
                        break;
                    case 2:
                        Logger.warn(TAG, name + ": failed in a peer");
                        break;
                    default:
                        Logger.debug(TAG, name + ": not taken by a peer, " + result);
                        break;
                }
                break;
            }
            default:
                // versions.put returns the previous version. The first message for a name finds
                // null, so the call runs; version 7 arriving twice finds 7 the second time and is
                // skipped; any other version runs. The version is recorded even when the call then
                // fails.
                if (!Long.valueOf(data.getLong(TIME)).equals(versions.put(name, data.getLong(TIME)))) {
                    invoke(name, (Object[]) data.getSerializable(ARGS));
                }
                break;
        }
    }

    void processUpdate(Message msg) {
        String name = msg.getData().getString(NAME);
        Long version = msg.getData().getLong(TIME);
        // The same check as for calls, but a new version runs the bound method with no arguments.
        if (!version.equals(versions.put(name, version))) {
            invoke(name, new Object[0]);
        }
    }

    void refresh() {
        // After this, the next call or update for any name runs whatever its version, because no
        // previous version is found.
        versions.clear();
    }

    private ResultType invoke(String name, Object[] args) {
        // Checked before the lookup, so a disabled SDK reports CANCELLED even for names that are
        // not bound.
        if (disabled) {
            return ResultType.CANCELLED;
        }
        Object[] binding = bindings.get(name);
        if (binding == null) {
            // PENDING means nothing is bound under the name in this process yet.
            return ResultType.PENDING;
        }
        try {
            ((Method) binding[1]).invoke(binding[0], args == null ? new Object[0] : args);
            return ResultType.SUCCESS;
        } catch (IllegalAccessException e) {
            Logger.error(TAG, name, e);
        } catch (InvocationTargetException e) {
            Logger.error(TAG, name, e.getCause());
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, name, e);
        }
        return ResultType.FAILURE;
    }
}
