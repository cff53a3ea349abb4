/*
 * Checks the pieces that span several processes, all within one Robolectric process.
 * ProcessLockFile and LockManager share a lock file that has one holder at a time. Two
 * MessageProcessor instances, joined as each other's peers, pass calls, state versions and control
 * messages through the main looper. A processor added as a peer of the SDK's own connection
 * receives what SyncManager publishes after a metadata reload. Delivered tasks run inline on
 * DIRECT, so once the main looper is idled the peer's handlers have already run.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Process;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MetadataServerStub;

// Several processes: the process lock file has one holder at a time; messages sent through the messenger
// channel reach the peer process's end (here a second channel in the same process) and its handlers, and so
// does the state that SyncManager publishes after setup.
@RunWith(RobolectricTestRunner.class)
public class ProcessesTest {
    /**
     * Runs each task on the calling thread, so handlers run while the looper delivers the message.
     */
    private static final Executor DIRECT = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    private MessageProcessor self;
    private MessageProcessor peer;
    /**
     * Handlers append to this list in call order, and the tests compare its whole text.
     */
    private final List<String> calls = new ArrayList<>();

    // the part of the peer process whose methods are bound on its channel
    class Part implements MessageProcessor.Session {
        void put(String value) { calls.add("put " + value); }
        void reload() { calls.add("reload"); }
        public void reset() { calls.add("reset"); }
        public void finish() { calls.add("finish"); }
    }

    @Before
    public void setUp() throws Exception {
        // Both processors share the main looper, and each is added as the other's peer, so a send
        // from self is handled by peer.
        self = new MessageProcessor(Looper.getMainLooper(), DIRECT);
        peer = new MessageProcessor(Looper.getMainLooper(), DIRECT);
        self.addPeer(peer.getMessenger());
        peer.addPeer(self.getMessenger());
        Part part = new Part();
        // Binds the call name "put" to Part.put; "state" is bound to reload, so state versions
        // trigger a reload.
        peer.register("put", part, Part.class.getDeclaredMethod("put", String.class));
        peer.register("state", part, Part.class.getDeclaredMethod("reload"));
        // SESSION messages reach the peer's session, which records reset and finish.
        peer.session = part;
    }

    private void send(int what, int arg1) {
        // arg1 carries the message's argument; idling the looper delivers it before the method
        // returns.
        self.sendMessage(Message.obtain(null, what, arg1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theLockFileHasOneHolderUntilItIsReleased() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lock");
        ProcessLockFile second = new ProcessLockFile(file);
        // The lock is taken and released once first, so the test starts with the file free.
        second.release();
        // in multiprocess mode setup's lock is the process lock file
        Apptimize.environment.getOptions().enabled = true;
        LockManager.lockFile = file;
        ReleasableLock holder = LockManager.acquire();
        // The holder writes its own process id into the file.
        assertEquals(String.valueOf(Process.myPid()), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        try {
            // Within one JVM, NIO throws OverlappingFileLockException for a second lock on the
            // same file region, which stands in here for another process being refused.
            second.acquire();
            fail("a second holder got the lock");
        } catch (OverlappingFileLockException expected) {
        }
        holder.release();
        Apptimize.environment.getOptions().enabled = false;
        // After the holder releases, the second lock can be taken.
        second.acquire();
        second.release();
    }

    @Test
    public void callsAndStateVersionsReachThePeersHandlers() {
        self.sendCall(MessageType.NOTIFICATION, "put", 1, "a");
        // a peer already in that state skips it
        self.sendCall(MessageType.NOTIFICATION, "put", 1, "a");
        // Version 2 is newer than 1, so this call is applied.
        self.sendCall(MessageType.REQUEST, "put", 2, "b");
        // A call with no bound handler leaves no trace and does not stop the calls after it.
        self.sendCall(MessageType.REQUEST, "unbound", 3);
        shadowOf(Looper.getMainLooper()).idle();
        self.sendEvent("state", 7);
        // Sending version 7 twice gives only one reload.
        self.sendEvent("state", 7);
        shadowOf(Looper.getMainLooper()).idle();
        send(MessageProcessor.REFRESH, 0);
        // After REFRESH the same version 7 reloads again, which gives the second reload in the
        // expected list.
        self.sendEvent("state", 7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[put a, put b, reload, reload]", calls.toString());
    }

    @Test
    public void theSessionEndsOrResetsAndTheDisabledPeerTakesNoMoreCalls() {
        send(MessageProcessor.SESSION, 1);
        // arg1 1 produces reset and arg1 0 produces finish, in that order.
        send(MessageProcessor.SESSION, 0);
        // An unknown message type is ignored without any record.
        send(42, 0);
        send(MessageProcessor.DISABLE, 0);
        assertTrue(peer.disabled);
        // Once DISABLE has been handled, a later call is dropped.
        self.sendCall(MessageType.NOTIFICATION, "put", 1, "late");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[reset, finish]", calls.toString());
    }

    @Test
    public void withoutAPeerASendReachesNobody() {
        // A processor with no peers sends nowhere, so none of the handlers here run.
        MessageProcessor alone = new MessageProcessor(Looper.getMainLooper(), DIRECT);
        alone.sendEvent("state", 1);
        alone.sendCall(MessageType.REQUEST, "put", 1, "x");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
    }

    @Test
    public void whatSyncManagerPublishesReachesAPeerOfTheSdksConnection() throws Exception {
        final List<Message> received = new CopyOnWriteArrayList<>();
        // the peer gets each message as another process would: written to a parcel and read back
        MessageProcessor other = new MessageProcessor(Looper.getMainLooper(), task -> {
            Parcel parcel = Parcel.obtain();
            ((MessageTask) task).message.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            received.add(Message.CREATOR.createFromParcel(parcel));
            parcel.recycle();
        });
        // The SDK's own connection, which stays static across tests.
        MessageProcessor connection = Apptimize.environment.getConnection();
        MetadataServerStub stub = new MetadataServerStub();
        stub.setMetadata(SyncManagerSetupTest.metadata(2, "green"));
        DebugConfig.metadataUrl = stub.url();
        try {
            Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key", new ApptimizeOptions().setMultiprocessModeEnabled(true));
            ApptimizeVar<String> color = ApptimizeVar.createString("color", "none");
            // The first metadata is applied before the peer is added, so this version never
            // reaches it.
            SyncManagerSetupTest.waitFor(() -> "green".equals(color.value()));
            connection.addPeer(other.getMessenger());
            stub.setMetadata(SyncManagerSetupTest.metadata(3, "blue"));
            // The reload to version 3 is the first publication the peer can receive.
            Apptimize.coordinator.reload();
            SyncManagerSetupTest.waitFor(() -> {
                // Idling inside the poll lets the main looper deliver messages while the test
                // waits.
                shadowOf(Looper.getMainLooper()).idle();
                return received.size() >= 2;
            });
        } finally {
            // peers is private, so reflection empties it to keep the static connection from
            // sending to this test's processor in later tests.
            Field peers = MessageProcessor.class.getDeclaredField("peers");
            peers.setAccessible(true);
            ((List<?>) peers.get(connection)).clear();
            Apptimize.disable();
            Apptimize.environment.getOptions().enabled = false;
            DebugConfig.metadataUrl = null;
            stub.close();
        }
        // SyncManager's static strings array supplies the names expected on the messages, so the
        // test does not spell them out.
        Field strings = SyncManager.class.getDeclaredField("strings");
        strings.setAccessible(true);
        String[] names = (String[]) strings.get(null);
        // the applied state goes as a call with its seven parts, then the result as a state version
        Message state = received.get(0), result = received.get(1);
        assertEquals(MessageProcessor.CALL, state.what);
        assertEquals(names[1], state.getData().getString(MessageProcessor.NAME));
        // The call's arguments arrive as a serialized array of seven elements.
        assertEquals(7, ((Object[]) state.getData().getSerializable(MessageProcessor.ARGS)).length);
        assertEquals(MessageProcessor.UPDATE, result.what);
        assertEquals(names[0], result.getData().getString(MessageProcessor.NAME));
        // The same TIME value on both messages ties the result to the state it follows.
        assertEquals(state.getData().getLong(MessageProcessor.TIME), result.getData().getLong(MessageProcessor.TIME));
    }
}
