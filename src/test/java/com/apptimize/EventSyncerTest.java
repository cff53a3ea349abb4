/*
 * Drives a real EventSyncer over the durable store and checks what its queue holds. Sequence
 * numbers go up and carry on across a new syncer built on the same store. Timestamps go up
 * strictly, and a timestamp that moves back is either clamped or preceded by a rollover record.
 * Queued events are bounded, with a trailing marker. A batch record replaces events once a
 * response has been handled. Queue reads and stop are submitted to AppContext.worker and awaited,
 * and tearDown closes the database only after that stop has finished.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ResultsServerStub;

// EventSyncer's rules: sequence numbers, the clock going back, the 1000-event bound, a sent batch.
@RunWith(RobolectricTestRunner.class)
public class EventSyncerTest {
    private final Config config = new Config();
    private Storage storage;
    private EventSyncer syncer;

    @Before
    public void setUp() {
        // The durable store lives for the whole test and every newSyncer call reuses it, which is
        // what lets a second syncer see the first one's events and sequence.
        storage = Registry.getStorage(RuntimeEnvironment.getApplication(), StorageType.DURABLE, AppContext.worker);
        syncer = newSyncer();
    }

    @After
    public void tearDown() throws Exception {
        // get() blocks until stop has run on the worker, so the database below is never closed
        // under a syncer that is still running.
        onWorker(() -> {
            syncer.stop();
            return null;
        });
        storage.database().close();
    }

    /**
     * Each call builds fresh collaborators around the shared storage and config, so calling it
     * after stop() stands in for a restart over the same stored data.
     */
    private EventSyncer newSyncer() {
        return new EventSyncer(storage, new AttributeStore(storage, config), new RecentEvents(storage, config),
                new Registry(), config, EventDispatcher.create(storage, config, AppContext.dispatch), new TaskQueue(AppContext.queue));
    }

    private static <T> T onWorker(Callable<T> call) throws Exception {
        // Blocks until the task has run on the worker; an exception thrown inside the task comes
        // back wrapped in an ExecutionException.
        return AppContext.worker.submit(call).get();
    }

    private List<JSONObject> stored() throws Exception {
        // Later calls still return earlier events (clockGoingBack reads index 0, then sees two
        // events), so this read leaves the queue in place as far as these tests go.
        return onWorker(() -> syncer.takeQueued());
    }

    private void track(String name) {
        // Every custom event carries a single numeric "value" attribute.
        syncer.sendCustom(name, EventCategory.m, Collections.<String, Object>singletonMap("value", 1.0));
    }

    @Test
    public void sequenceAndTimeIncreaseAndSequenceGoesOnAfterRestart() throws Exception {
        track("a");
        track("b");
        // sendEvent and sendCustom draw on one sequence, so the third event gets 3 whatever the
        // entry point.
        syncer.sendEvent("c", Collections.<String, Object>emptyMap());
        List<JSONObject> events = stored();
        assertEquals(3, events.size());
        for (int i = 0; i < 3; i++) {
            // A fresh store starts at 1: index 0 gets 1 and index 2 gets 3.
            assertEquals(i + 1, RuntimeFlags.readSequence(events.get(i)));
            if (i > 0) {
                // Strictly greater, so two events recorded within the same millisecond must still
                // get distinct stamps.
                assertTrue(RuntimeFlags.readTimestamp(events.get(i)) > RuntimeFlags.readTimestamp(events.get(i - 1)));
            }
        }
        assertEquals("b", events.get(1).getString("name"));

        syncer.stop();
        syncer = newSyncer();
        track("d");
        events = stored();
        // The restarted syncer continues at 4 rather than 1, so the counter comes from the shared
        // store and not from the syncer object.
        assertEquals(4, RuntimeFlags.readSequence(events.get(3)));
        assertEquals("d", events.get(3).getString("name"));
    }

    @Test
    public void clockGoingBack() throws Exception {
        track("now");
        long latest = RuntimeFlags.readTimestamp(stored().get(0));

        // a little back: the event is still stamped after the latest one
        syncer.queueTimed(EventBuilder.create().setName("jitter").setTimestamp(latest - 1000), SendMode.QUEUE);
        List<JSONObject> events = stored();
        assertEquals(2, events.size());
        // Worked case: a stamp 1000 ms before latest is lifted to latest + 1 instead of being
        // kept.
        assertEquals(latest + 1, RuntimeFlags.readTimestamp(events.get(1)));

        // a minute or more back: a rollover record first, then the event on the new clock
        long back = latest - 120000;
        // 120000 ms back is well past the jitter case, so this takes the rollover path.
        syncer.queueTimed(EventBuilder.create().setName("late").setTimestamp(back), SendMode.QUEUE);
        events = stored();
        assertEquals(4, events.size());
        JSONObject rollover = events.get(2);
        assertEquals(7, rollover.getInt("type"));
        // The jitter event took latest + 1, so the clock before rollover is reported as the next
        // stamp, latest + 2.
        assertEquals(latest + 2, rollover.getLong("previousTime"));
        assertEquals(back, rollover.getLong("currentTime"));
        assertEquals("late", events.get(3).getString("name"));
        // The rollover record holds back, so the event takes back + 1 to stay after it, while
        // originalTime keeps the requested value.
        assertEquals(back + 1, RuntimeFlags.readTimestamp(events.get(3)));
        assertEquals(back, events.get(3).getLong("originalTime"));
    }

    @Test
    public void storeHoldsThousandEventsAndMarksTheDropped() throws Exception {
        // 1005 sends are five more than the 1000 events the queue keeps.
        for (int i = 0; i < 1005; i++) {
            syncer.sendEvent("e" + i, Collections.<String, Object>emptyMap());
        }
        List<JSONObject> events = stored();
        // 1000 events plus one marker; the last five sends do not appear as events.
        assertEquals(1001, events.size());
        // The oldest events survive and the newest are the ones left out: e999 is the last one
        // kept.
        assertEquals("e999", events.get(999).getString("name"));
        JSONObject marker = events.get(1000);
        assertEquals(12, marker.getInt("type"));
        assertEquals(1000, marker.getInt("count"));
        // The pending count includes the marker, so it is 1001 rather than 1000.
        assertEquals(1001, (int) onWorker(() -> syncer.pendingCount()));
    }

    @Test
    public void sentBatchIsRemovedAndRecorded() throws Exception {
        track("a");
        track("b");
        final List<JSONObject> events = stored();
        ResultsServerStub server = new ResultsServerStub();
        try {
            // A real POST to the stub gives handleBatchResponse a connection that has an actual
            // status code and headers.
            final HttpURLConnection connection = (HttpURLConnection) new URL(server.url()).openConnection();
            connection.setDoOutput(true);
            connection.getOutputStream().write(events.toString().getBytes("UTF-8"));
            assertEquals(200, connection.getResponseCode());
            // The Date header is present, so the -1 serverTime asserted below is not caused by a
            // missing header.
            assertTrue(connection.getHeaderField("Date") != null);
            onWorker(() -> {
                // Runs on the worker like every other access to the syncer's store.
                syncer.handleBatchResponse(events, connection);
                return null;
            });
        } finally {
            server.stop();
        }
        List<JSONObject> left = stored();
        // Both sent events are removed, and only the batch record is left.
        assertEquals(1, left.size());
        JSONObject batch = left.get(0);
        assertEquals(8, batch.getInt("type"));
        assertEquals(1, batch.getLong("firstSequence"));
        assertEquals(2, batch.getLong("lastSequence"));
        // The batch spans sequences 1 to 2, and the record itself takes the next number, 3.
        assertEquals(3, RuntimeFlags.readSequence(batch));
        // the response header's name is a hidden (blank) string: the server's date is not read
        assertEquals(-1, batch.getLong("serverTime"));
    }
}
