/*
 * Runs the SDK end to end under Robolectric against a MetadataServerStub that serves METADATA.
 * setUp points DebugConfig.metadataUrl at the stub and clears the static SDK state. Each test then
 * goes through Apptimize.setup and waits on metaDataLatch before checking results through
 * ApptimizeCore, the facade methods and ApptimizeVar. tearDown disables the SDK and closes the
 * stub, so no test sees another's server or core.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MetadataServerStub;

// Setup, code-block tests, variables, experiment information and listeners through the facade, against the
// metadata server stub.
@RunWith(RobolectricTestRunner.class)
public class ApptimizeFacadeTest {
    // one code-block test whose only variant runs variation1, and a string variable
    static final String METADATA = "{\"version\": 1, \"urls\": [], \"experiments\": [{\"id\": 7, \"name\": \"buttonTest\","
            + " \"variants\": [{\"id\": 71, \"name\": \"variation1\", \"percent\": 100, \"values\": {"
            + "\"buttonTest\": {\"type\": \"test\", \"methodName\": \"variation1\"},"
            + "\"greeting\": {\"type\": \"string\", \"value\": \"hello\"},"
            + "\"fallback\": {\"type\": \"string\", \"value\": \"x\", \"useDefault\": true}}}]}]}";

    private MetadataServerStub stub;
    /**
     * ButtonTest's methods append to this list in call order, and the tests compare its toString,
     * for example "[variation1, baseline]".
     */
    private final List<String> ran = new ArrayList<>();

    /**
     * Declared as an inner class rather than a static one so that its methods can write to this
     * test instance's list. variation2 throws an unchecked exception and checked declares a
     * checked one, so runTestByName can be checked against both cases.
     */
    public class ButtonTest implements ApptimizeTest {
        @Override public void baseline() { ran.add("baseline"); }
        public void variation1() { ran.add("variation1"); }
        public void variation2() { throw new IllegalStateException("from the app"); }
        public void checked() throws Exception { ran.add("checked"); }
    }

    @Before
    public void setUp() throws Exception {
        // The stub serves METADATA from the start, so the very first fetch already finds the
        // buttonTest experiment.
        stub = new MetadataServerStub().setMetadata(METADATA);
        DebugConfig.metadataUrl = stub.url();
        // Cleared so that setup() builds a new core instead of finding the one a previous test
        // left behind.
        Apptimize.core = null;
        Apptimize.pendingUserAttributes = new HashMap<>();
    }

    @After
    public void tearDown() {
        Apptimize.disable();
        DebugConfig.metadataUrl = null;
        stub.close();
    }

    // sets up as an app does and waits until the stub's metadata is applied
    static ApptimizeCore setupAndWait() throws Exception {
        // The 5000 ms metadata timeout matches the five-second wait on the latch below it.
        Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key", new ApptimizeOptions().setUpdateMetaDataTimeout(5000L));
        // A false result from await means five seconds went by without the metadata being applied.
        assertTrue(Apptimize.metaDataLatch.await(5, TimeUnit.SECONDS));
        return Apptimize.core;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for up to 100 rounds, about five seconds, then checks once more so
        // that a success arriving at the very end still passes.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.call());
    }

    @Test
    public void setupWiresTheSdkPullsTheMetadataAndRunsPendingActions() throws Exception {
        final boolean[] pendingRan = {false};
        // Registered before setup, and it must not run until the SDK is ready, so the flag is
        // still false at this point.
        Apptimize.runWhenReady(() -> pendingRan[0] = true);
        assertFalse(pendingRan[0]);

        ApptimizeCore core = setupAndWait();
        assertTrue(pendingRan[0]);
        assertNotNull(core.getExperimentManager());
        assertEquals("app-key", core.getAppId());
        // The check is at least one because setup may fetch more than once.
        assertTrue(stub.requestCount() >= 1);
        assertEquals("variation1", core.getTestInfos().get("buttonTest").getEnrolledVariantName());
        core.flushAll();
        // the initialized event is stored with the others
        final EventSyncer events = core.getExperimentManager().eventSyncer;
        // The queue is read through a task on AppContext.worker, so it is taken on the worker's
        // own thread. waitFor repeats the read until the INITIALIZED event shows up.
        waitFor(() -> AppContext.worker.submit(() -> events.takeQueued().toString()).get().contains("\"INITIALIZED\""));
    }

    @Test
    public void aSetupThatFailsStillLetsTheNextSetupTakeTheLock() throws Exception {
        // a Context that has no application context yet, as early in an app's start
        Context early = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public Context getApplicationContext() { return null; }
        };
        try {
            // The null application context is expected to make setup throw NullPointerException.
            Apptimize.setup(early, "app-key");
            fail();
        } catch (NullPointerException expected) {
        }
        // The lock has to be acquirable from another thread within five seconds, which shows the
        // failed setup released it. Otherwise get with its timeout throws TimeoutException.
        Executors.newSingleThreadExecutor().submit(() -> LockManager.acquire().release()).get(5, TimeUnit.SECONDS);
    }

    @Test
    public void runTestByNameRecordsParticipationUnderTheExperimentsName() throws Exception {
        ApptimizeCore core = setupAndWait();
        // A null result means the variant ran without throwing anything.
        assertNull(core.runTestByName(new ButtonTest(), "variation1", "buttonTest"));
        assertEquals("[variation1]", ran.toString());
        assertTrue(core.getTestInfos().get("buttonTest").userHasParticipated());
    }

    @Test
    public void runTestRunsTheAssignedVariantElseBaselineAndReturnsTheAppsException() throws Exception {
        ApptimizeCore core = setupAndWait();
        final List<String> runs = new ArrayList<>();
        // The listener may run after runTest returns, which is why the check on runs below goes
        // through waitFor.
        core.setRunListener((experiment, variant, first) -> runs.add(experiment + "/" + variant));

        assertNull(core.runTest("buttonTest", new ButtonTest()));
        // An unknown test name runs baseline and still returns null.
        assertNull(core.runTest("noSuchTest", new ButtonTest()));
        assertEquals("[variation1, baseline]", ran.toString());
        assertTrue(core.getTestInfos().get("buttonTest").userHasParticipated());
        waitFor(() -> runs.contains("buttonTest/variation1"));

        // The app's exception from variation2 is handed back as the return value instead of being
        // thrown.
        RuntimeException thrown = core.runTestByName(new ButtonTest(), "variation2", "buttonTest");
        assertEquals("from the app", thrown.getMessage());
        // a variant method that declares a checked exception is not run: baseline instead
        ran.clear();
        // Since checked declares a checked exception, baseline runs in its place and null is
        // returned.
        assertNull(core.runTestByName(new ButtonTest(), "checked", "buttonTest"));
        assertEquals("[baseline]", ran.toString());
    }

    @Test
    public void getVariableGivesTheAssignedValueElseTheDefaultAndCountsMismatches() throws Exception {
        ApptimizeCore core = setupAndWait();
        // value() reads through the SDK that was set up and gives the variant's "hello".
        assertEquals("hello", ApptimizeVar.createString("greeting", "default").value());
        assertEquals("default", core.getVariable(ApptimizeVar.createString("missing", "default")));

        int before = Apptimize.environment.getReporter().count(ApptimizeEvent.VARIABLE_TYPE_MISMATCH);
        // Asking for an integer under the name of a string variable gives the default 3 and counts
        // as one type mismatch.
        assertEquals(Integer.valueOf(3), core.getVariable(ApptimizeVar.createInteger("greeting", 3)));
        // A var with the same name and type but built with "SomeClass" as an extra argument also
        // falls back to its default "x". That is the second mismatch, two in all.
        assertEquals("x", core.getVariable(new ApptimizeVar<>("greeting", ApptimizeVar.STRING, "SomeClass", "x")));
        assertEquals(before + 2, Apptimize.environment.getReporter().count(ApptimizeEvent.VARIABLE_TYPE_MISMATCH));
        // a variant that keeps the app's default
        assertEquals("default", core.getVariable(ApptimizeVar.createString("fallback", "default")));

        ApptimizeVar<String> overridden = ApptimizeVar.createString("greeting", "default");
        // Only this var object gets the override: a fresh var with the same name and default still
        // reads "default".
        Apptimize.overriddenConfiguration.put(overridden, "preview");
        Apptimize.overridesEnabled = true;
        try {
            assertEquals("preview", overridden.value());
            assertEquals("default", ApptimizeVar.createString("greeting", "default").value());
        } finally {
            // Restored in a finally block so that a failed assertion leaves no override or enabled
            // flag behind for later tests.
            Apptimize.overridesEnabled = false;
            Apptimize.overriddenConfiguration.clear();
        }
    }

    @Test
    public void storedValuesReadBackFromTheirJson() throws Exception {
        // Each value type is written with toJson and read back with Constants.parse, which has to
        // rebuild the matching subclass together with its fields.
        StoredValue test = Constants.parse(new TestExecutionRequest("variation1", "v", false, 7L, 71L).toJson(), Apptimize.environment);
        assertEquals("variation1", ((TestExecutionRequest) test).getMethodName());
        StoredValue text = Constants.parse(new StoredStringValue("string", "t", "Cls", true).toJson(), Apptimize.environment);
        assertEquals("Cls", ((StoredStringValue) text).getClassName());
        assertTrue(text.useDefaultValue());
        // A plain "double" value parses to a StoredValue that is not a StoredStringValue, and its
        // value is 2.5 as a Double.
        StoredValue number = Constants.parse(new StoredValue("double", 2.5, false).toJson(), Apptimize.environment);
        assertFalse(number instanceof StoredStringValue);
        assertEquals(2.5, number.getValue());
    }

    @Test
    public void testInfosHistoryUserIdAndProcessedListeners() throws Exception {
        final int[] processed = {0};
        ApptimizeCore core = setupAndWait();
        // The listener is added after setup, so only processing that happens later counts; the
        // newer metadata below triggers it.
        core.addProcessedListener(() -> processed[0]++);
        core.runTest("buttonTest", new ButtonTest());

        ApptimizeTestInfo info = core.getTestInfos().get("buttonTest");
        assertEquals("variation1", info.getEnrolledVariantName());
        assertEquals(Long.valueOf(71), info.getEnrolledVariantId());
        assertNotNull(info.getTestStartedDate());
        // The history is keyed by variant id, 71 here, and includes the experiment's name among
        // its values.
        Map<String, Object> history = core.getTestHistory().get(71L);
        assertTrue(history.containsValue("buttonTest"));
        // ExperimentsProvider built from the core's options has to report the same history entry
        // for variant 71.
        assertEquals(history, new ExperimentsProvider(core.getOptions()).getValue().get(71L));
        // a log listener that takes the messages changes no result
        Apptimize.logListener = (level, tag, message) -> true;
        try {
            assertEquals(history, new ExperimentsProvider(core.getOptions()).getValue().get(71L));
            assertEquals("hello", ApptimizeVar.createString("greeting", "default").value());
        } finally {
            Apptimize.logListener = null;
        }
        assertNotNull(core.getUserId());

        // newer metadata, applied as the fetcher applies it
        String newer = METADATA.replace("\"version\": 1", "\"version\": 2");
        // Only the version changes, from 1 to 2. Applying it directly means the test does not wait
        // for a poll.
        core.getExperimentManager().applyFetchedMetaData(ActionMessage.fromJson(new JSONObject(newer), Apptimize.environment), stub.url(), null);
        // Waits until the processed listener has run at least once.
        waitFor(() -> processed[0] > 0);
    }

    // the property keys are hidden strings that all decode to "": every other key is refused,
    // and "" stands for each of them
    @Test
    public void propertyHelpersCheckTrimAndMap() {
        Properties props = new Properties();
        props.setProperty("pollInterval", "5000");
        try {
            // pollInterval is not an accepted property key, so validation refuses it with
            // ApptimizeException.
            ApptimizeCore.validateProperties(props);
            fail();
        } catch (ApptimizeException expected) {
        }

        props = new Properties();
        props.setProperty("", " 1000 ");
        // Validation trims the value in place, so " 1000 " is stored back as "1000".
        ApptimizeCore.validateProperties(props);
        assertEquals("1000", props.getProperty(""));
        // Both interval getters turn the stored 1000 into 3000, while the string getters return
        // "1000" unchanged.
        assertEquals(Long.valueOf(3000), ApptimizeCore.getPollIntervalMs(props));
        assertEquals(Long.valueOf(3000), ApptimizeCore.getUploadIntervalMs(props));
        assertEquals("1000", ApptimizeCore.getEnvironment(props));
        assertEquals("1000", ApptimizeCore.getAppKey(props));
        assertEquals("1000", ApptimizeCore.getEndpoint(props));
        assertEquals("1000", ApptimizeCore.getDisplayName(props));
        // A value other than "true" reads as the shared Boolean.FALSE instance, which is what
        // assertSame checks.
        assertSame(Boolean.FALSE, ApptimizeCore.getOptionalBoolean(props));
        assertFalse(ApptimizeCore.isDebugMode(props));
        props.setProperty("", "true");
        assertTrue(ApptimizeCore.isOfflineMode(props));
        try {
            // Once the value is "true", it is no longer a number, and the poll interval getter
            // throws.
            ApptimizeCore.getPollIntervalMs(props);
            fail();
        } catch (ApptimizeException expected) {
        }
        // With no property set, the optional getters return null.
        assertNull(ApptimizeCore.getPollIntervalMs(new Properties()));
        assertNull(ApptimizeCore.getOptionalBoolean(new Properties()));
    }
}
