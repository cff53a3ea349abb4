/*
 * Runs the full setup against a metadata stub whose results URL list is rewritten to point at a
 * results stub. The tests then check what gets uploaded, how attributes are kept per scope and
 * passed into type 4 events, first-run reporting and participation kept in the durable store, and
 * a shut-down engine ignoring calls. The last two tests build ResultsUploader and ResultsStore
 * directly to check server fallback and upload bookkeeping. setUp clears the static core, the
 * pending attribute maps and the metadata URL, and tearDown disables everything and stops both
 * stubs, because that state is static and would otherwise leak between tests.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MetadataServerStub;
import stubs.ResultsServerStub;

// ExperimentEngine with its parts: events and values to the results stub on the upload schedule,
// attributes per scope, enrolment, and the rules of the upload and of the results it carries.
@RunWith(RobolectricTestRunner.class)
public class ExperimentEngineTest {
    private MetadataServerStub metadata;
    private ResultsServerStub results;
    /**
     * ButtonTest is an inner class of ApptimizeFacadeTest, so an outer instance is created just to
     * build it.
     */
    private final ApptimizeTest test = new ApptimizeFacadeTest().new ButtonTest();

    @Before
    public void setUp() throws Exception {
        results = new ResultsServerStub();
        // The replace only matches the exact text "\"urls\": []" in METADATA; if that text
        // differs, nothing is rewritten and no upload ever reaches the results stub.
        metadata = new MetadataServerStub().setMetadata(ApptimizeFacadeTest.METADATA
                .replace("\"urls\": []", "\"urls\": [\"" + results.url() + "\"]"));
        DebugConfig.metadataUrl = metadata.url();
        Apptimize.core = null;
        Apptimize.pendingUserAttributes = new HashMap<>();
        Apptimize.pendingDefaultAttributes = new HashMap<>();
    }

    @After
    public void tearDown() {
        Apptimize.disable();
        metadata.close();
        results.stop();
    }

    private JSONObject uploadWith(String eventName) throws Exception {
        // Scans every body received so far, oldest first, and returns the first that holds the
        // named event, or null; waitFor polls this until uploads arrive.
        for (String body : results.uploads()) {
            JSONObject upload = new JSONObject(body);
            if (event(upload, eventName) != null) {
                return upload;
            }
        }
        return null;
    }

    private static JSONObject event(JSONObject upload, String name) throws Exception {
        JSONArray events = upload.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            // optString yields an empty string for an event with no name, so such events never
            // match a real name.
            if (name.equals(events.getJSONObject(i).optString("name"))) {
                return events.getJSONObject(i);
            }
        }
        return null;
    }

    // the attributes of the latest event of the user's variants (type 4) that ExperimentEngine queued
    @SuppressWarnings("unchecked")
    private static Map<String, Object> latestIdsInfo(ExperimentEngine manager) {
        Map<String, Object> info = null;
        // Later matches overwrite earlier ones, so the last type 4 event wins; null when none has
        // been queued yet.
        for (Map<String, Object> event : manager.getRecentEvents()) {
            if (Integer.valueOf(4).equals(event.get("type"))) {
                info = (Map<String, Object>) event.get("info");
            }
        }
        return info;
    }

    @Test
    public void countsAndValuesGoOutOnTheUploadScheduleWithTheVariantsAndAttributes() throws Exception {
        ApptimizeCore core = ApptimizeFacadeTest.setupAndWait();
        ExperimentEngine manager = core.getExperimentManager();
        // The variant id 71 asserted below and in the next test comes from METADATA.
        core.runTest("buttonTest", test);
        manager.trackCount("opened");
        manager.incrementValue("coins", 3);
        // a change of the attributes applies the experiments again, which sends the results at once
        core.putValue("plan", "gold");
        // Uploads are asynchronous, so the test polls instead of reading at once.
        ApptimizeFacadeTest.waitFor(() -> uploadWith("coins") != null);

        JSONObject upload = uploadWith("coins");
        assertEquals("app-key", upload.getString("appKey"));
        assertEquals("[71]", upload.getJSONArray("ids").toString());
        assertNotNull(event(upload, "opened"));
        // the amount's key is a hidden (blank) string
        assertEquals(3.0, event(upload, "coins").getJSONObject("attributes").getDouble(""), 0);
        // The attribute may travel in a later upload than the one holding "coins", so the whole
        // list of bodies is searched.
        ApptimizeFacadeTest.waitFor(() -> results.uploads().toString().contains("\"plan\":\"gold\""));
    }

    @Test
    public void attributesAreKeptPerScopeAndEachChangeEvaluatesTheExperimentsAgain() throws Exception {
        // user attributes and defaults both given before setup: both are kept
        Apptimize.pendingUserAttributes.put("early", 1);
        Apptimize.pendingDefaultAttributes.put("channel", "store");
        final ApptimizeCore core = ApptimizeFacadeTest.setupAndWait();
        final ExperimentEngine manager = core.getExperimentManager();
        // The value put in pendingUserAttributes before setup is readable afterwards in this
        // scope, and the default in the other.
        assertEquals(1, core.getScopedValues(EventNames.b).get("early"));
        assertEquals("store", core.getScopedValues(EventNames.g).get("channel"));

        core.putScopedValue(EventNames.b, "tier", "gold");
        core.putScopedValues(EventNames.d, Collections.<String, Object>singletonMap("os", "test"));
        assertEquals("gold", core.getScopedValues(EventNames.b).get("tier"));
        assertEquals("test", core.getScopedValues(EventNames.d).get("os"));
        // A key written to one scope does not show up in another.
        assertFalse(core.getScopedValues(EventNames.g).containsKey("tier"));
        // Waiting for the other scope's "os" and then finding "tier" in the same info shows that
        // each event's info merges all scopes.
        ApptimizeFacadeTest.waitFor(() -> latestIdsInfo(manager) != null && "test".equals(latestIdsInfo(manager).get("os")));
        assertEquals("gold", latestIdsInfo(manager).get("tier"));

        core.clearScope(EventNames.b);
        assertTrue(core.getScopedValues(EventNames.b).isEmpty());
        // After the scope is cleared, a newer type 4 event drops "tier" while the default
        // "channel" stays.
        ApptimizeFacadeTest.waitFor(() -> !latestIdsInfo(manager).containsKey("tier"));
        assertEquals("store", latestIdsInfo(manager).get("channel"));

        core.putValue("plan", "gold");
        core.removeValue("plan");
        // A value that is put and then removed leaves no key behind.
        assertFalse(core.getScopedValues(EventNames.b).containsKey("plan"));
    }

    @Test
    public void onlyTheFirstRunIsToldAsFirstAndAStoppedEngineDoesNothing() throws Exception {
        ApptimizeCore core = ApptimizeFacadeTest.setupAndWait();
        final List<Boolean> firstRuns = new CopyOnWriteArrayList<>();
        core.setRunListener((experiment, variant, first) -> firstRuns.add(first));
        core.runTest("buttonTest", test);
        core.runTest("buttonTest", test);
        ApptimizeFacadeTest.waitFor(() -> firstRuns.size() == 2);
        // Two runs of the same experiment report true only for the first.
        assertEquals("[true, false]", firstRuns.toString());

        // the participation is kept in the durable store
        AppContext.worker.submit(() -> { }).get();
        // A new SessionTracker over a separately fetched durable store sees the participation, so
        // it was written to storage and not only held in memory.
        SessionTracker stored = new SessionTracker(Registry.getStorage(RuntimeEnvironment.getApplication(),
                StorageType.DURABLE, AppContext.worker), Apptimize.environment);
        assertTrue(stored.hasParticipated(71L));
        // markParticipated returns false for an id that is already marked.
        assertFalse(stored.markParticipated(71L));

        ExperimentEngine manager = core.getExperimentManager();
        manager.shutdown();
        assertNull(manager.getExperiment("buttonTest"));
        assertTrue(manager.getExperimentList().isEmpty());
        // Taking the count before the calls and comparing after the worker has run shows that the
        // shut-down engine queued nothing for trackValue or enroll.
        int before = manager.getRecentEvents().size();
        manager.trackValue("late", 1);
        manager.enroll("buttonTest");
        AppContext.worker.submit(() -> { }).get();
        assertEquals(before, manager.getRecentEvents().size());
    }

    @Test
    public void theUploadGoesToTheNextServerWhenOneRefusesItAndNowhereWhenAllDo() throws Exception {
        ResultsServerStub refusing = new ResultsServerStub();
        // This stub answers 500 to every upload.
        refusing.setStatus(500);
        Config config = new Config();
        RequestSigner signer = new RequestSigner(new HttpTransport(), new SecureRandom(), new ClientIdentity("model", "1"),
                "key", config, new NetworkStatus(RuntimeEnvironment.getApplication(), null, config));
        ResultsUploader upload = new ResultsUploader("key", "device", signer, new Settings(config, null), new Properties(), config);
        MetaMetaData state = new MetaMetaData("key", "meta", null, 0, ActionMessage.fromJson(new JSONObject(ApptimizeFacadeTest.METADATA), config),
                Collections.<Long>emptySet());
        Payload payload = new Payload(new HashMap<Long, VariantInfo>(), new ArrayList<VariantInfo>(), 0);
        // The refusing server is listed first, so a success proves the uploader moved on to the
        // next URL.
        List<UrlRequest> urls = Arrays.asList(new UrlRequest(refusing.url()), new UrlRequest(results.url()));
        List<JSONObject> events = Collections.singletonList(new JSONObject().put("name", "e1"));
        Map<String, Object> tags = Collections.<String, Object>singletonMap("os", "test");

        // The 5 passed here comes back as the body's startTime below.
        HttpURLConnection connection = upload.upload(urls, state, payload, tags, tags, 5, events, null);
        assertEquals(200, connection.getResponseCode());
        // The refusing server saw exactly one attempt before the uploader went to the next one.
        assertEquals(1, refusing.uploads().size());
        JSONObject body = new JSONObject(results.uploads().get(0));
        assertEquals("meta", body.getString("metadata"));
        assertEquals("e1", body.getJSONArray("events").getJSONObject(0).getString("name"));
        assertEquals(5, body.getLong("startTime"));

        results.setStatus(503);
        // When every server refuses, upload returns null instead of throwing.
        assertNull(upload.upload(urls, state, payload, tags, tags, 5, events, null));
        refusing.stop();
    }

    @Test
    public void resultsChangedSinceTheLastUploadAskForOneAndLeftVariantsGoOnceSent() throws Exception {
        Config config = new Config();
        // A non-durable store is enough here, since only in-memory bookkeeping is checked.
        ResultsStore results = new ResultsStore(Registry.getStorage(RuntimeEnvironment.getApplication(), StorageType.NON_DURABLE,
                AppContext.worker), config);
        VariantInfo in = VariantInfo.fromJson(new JSONObject("{\"id\": 1, \"name\": \"in\"}"), config);
        VariantInfo left = VariantInfo.fromJson(new JSONObject("{\"id\": 2, \"name\": \"left\"}"), config);
        results.setVariants(Collections.singletonMap(1L, in), new ArrayList<>(Collections.singletonList(left)));
        Payload taken = results.getPayload();
        // A payload stamped later than the last upload time is what marks results as changed and
        // needing an upload.
        assertTrue(taken.getTimestamp() > results.getLastUploadTime());

        results.markUploaded(taken);
        // After markUploaded the left variant is gone from the items, while the entry for id 1
        // stays.
        assertTrue(results.getPayload().getItems().isEmpty());
        assertEquals(Collections.singleton(1L), results.getPayload().getEntries().keySet());
        // The stamp is no longer later than the last upload, so nothing is pending until the
        // results change again.
        assertFalse(results.getPayload().getTimestamp() > results.getLastUploadTime());
    }
}
