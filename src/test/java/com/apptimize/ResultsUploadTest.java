/*
 * Runs the real facade against two local stubs. The metadata stub serves
 * ApptimizeFacadeTest.METADATA with its empty url list replaced by the results stub's URL, so
 * uploads go to that stub. Uploads and reads of stored events are submitted to AppContext.worker
 * and awaited, so they run on the engine's own thread and finish before any assertion. The test
 * tracks events and a value, uploads them, and checks their order and what remains stored. It then
 * stops the results server to show events kept until a later upload succeeds.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.MetadataServerStub;
import stubs.ResultsServerStub;

// Tracked events and values are sequenced, stored, uploaded to the results server stub and
// removed once sent; while the server is down they stay stored for the next upload.
@RunWith(RobolectricTestRunner.class)
public class ResultsUploadTest {
    private MetadataServerStub metadata;
    private ResultsServerStub results;

    @Before
    public void setUp() throws Exception {
        // Created first because its URL has to be written into the metadata.
        results = new ResultsServerStub();
        metadata = new MetadataServerStub().setMetadata(ApptimizeFacadeTest.METADATA
                .replace("\"urls\": []", "\"urls\": [\"" + results.url() + "\"]"));
        DebugConfig.metadataUrl = metadata.url();
        // Clears static facade state so setup starts fresh and attributes from an earlier test do
        // not carry over.
        Apptimize.core = null;
        Apptimize.pendingUserAttributes = new HashMap<>();
    }

    @After
    public void tearDown() {
        Apptimize.disable();
        metadata.close();
        results.stop();
    }

    private static void upload(final ExperimentEngine manager) throws Exception {
        // get() blocks until the upload task has finished on the worker.
        AppContext.worker.submit(manager::sendPendingRequest).get();
    }

    // the custom events (type 2) of all uploads, in order
    private List<JSONObject> uploadedEvents() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (String body : results.uploads()) {
            JSONArray array = new JSONObject(body).getJSONArray("events");
            for (int i = 0; i < array.length(); i++) {
                if (array.getJSONObject(i).getInt("type") == 2) {
                    events.add(array.getJSONObject(i));
                }
            }
        }
        return events;
    }

    private static List<JSONObject> stored(final EventSyncer syncer) throws Exception {
        // Reading through takeQueued does not keep those events from a later upload, as the end of
        // the test shows.
        return AppContext.worker.submit(syncer::takeQueued).get();
    }

    private static List<String> names(List<JSONObject> events) throws Exception {
        List<String> names = new ArrayList<>();
        for (JSONObject event : events) {
            names.add(event.optString("name"));
        }
        return names;
    }

    @Test
    public void trackedEventsReachTheResultsServerInSequenceAndLeaveTheStore() throws Exception {
        ApptimizeCore core = ApptimizeFacadeTest.setupAndWait();
        ExperimentEngine manager = core.getExperimentManager();
        for (String name : new String[]{"first", "second", "third"}) {
            core.trackEvent(name, EventCategory.m, Collections.<String, Object>emptyMap());
        }
        core.setDouble("score", 2.5);
        upload(manager);

        List<JSONObject> sent = uploadedEvents();
        assertEquals(Arrays.asList("first", "second", "third", "score"), names(sent));
        for (int i = 1; i < sent.size(); i++) {
            // Sequence numbers must strictly increase in upload order.
            assertTrue(RuntimeFlags.readSequence(sent.get(i)) > RuntimeFlags.readSequence(sent.get(i - 1)));
        }
        // the value's key is a hidden (blank) string
        assertEquals(2.5, sent.get(3).getJSONObject("attributes").getDouble(""), 0);
        // only the record of the sent batch is left, for the next upload
        List<JSONObject> left = stored(manager.eventSyncer);
        assertEquals(1, left.size());
        assertEquals(8, left.get(0).getInt("type"));

        results.stop();
        // With the results server stopped the upload fails, so "fourth" stays stored.
        core.trackEvent("fourth", EventCategory.m, Collections.<String, Object>emptyMap());
        upload(manager);
        assertTrue(names(stored(manager.eventSyncer)).contains("fourth"));

        results.start();
        upload(manager);
        // Index 4 because the stub keeps every body: first, second, third and score came from the
        // earlier upload.
        assertEquals("fourth", names(uploadedEvents()).get(4));
        // After a successful upload the store is back to the single batch record.
        assertEquals(1, stored(manager.eventSyncer).size());
    }
}
