/*
 * Goes through the public setup with a metadata stub and watches assigned values change as the
 * metadata or user attributes change. metadata(version, color) builds two experiments with one
 * variant each at 100 percent. Experiment 1 points the "checkout" code-block test at its red
 * method, and experiment 2 sets the string variable "color". Assignment runs off the test thread,
 * so waitFor polls until a value appears. Conditions and targeting rules are built through private
 * constructors by reflection and added to metadata already applied; putValue then makes the engine
 * apply it again.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MetadataServerStub;

// Assignment from the metadata server stub through the facade's setup: a code-block test and a
// variable, a newer metadata version and an older one, a targeting rule on a user attribute, and the
// metadata's targeting rules that give the feature flags.
@RunWith(RobolectricTestRunner.class)
public class SyncManagerSetupTest {
    private final MetadataServerStub stub = new MetadataServerStub();

    public SyncManagerSetupTest() throws Exception {
    }

    /**
     * Records which method runTest invoked: baseline, or the one named by methodName in the
     * assigned variant.
     */
    public static class Checkout implements ApptimizeTest {
        final List<String> ran = new ArrayList<>();

        @Override
        public void baseline() {
            ran.add("baseline");
        }

        public void red() {
            ran.add("red");
        }
    }

    /**
     * Example: metadata(2, "green") gives version 2, with checkout running red and color set to
     * "green".
     */
    static String metadata(int version, String color) {
        return "{\"version\":" + version + ",\"experiments\":["
                + "{\"id\":1,\"name\":\"checkout\",\"variants\":[{\"id\":11,\"name\":\"red\",\"percent\":100,"
                + "\"values\":{\"checkout\":{\"type\":\"test\",\"methodName\":\"red\",\"useDefault\":false}}}]},"
                + "{\"id\":2,\"name\":\"colors\",\"variants\":[{\"id\":21,\"name\":\"v\",\"percent\":100,"
                + "\"values\":{\"color\":{\"type\":\"string\",\"value\":\"" + color + "\",\"useDefault\":false}}}]}]}";
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 s, then checks once more so a timeout fails with
     * "timed out".
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.call());
    }

    @After
    public void tearDown() {
        // Resets the facade and the metadata URL so the next test's setup starts clean.
        Apptimize.disable();
        DebugConfig.metadataUrl = null;
        stub.close();
    }

    @Test
    public void setupAssignsFromTheMetadataAndAppliesItAgainOnNewVersionsAndAttributes() throws Exception {
        stub.setMetadata(metadata(2, "green"));
        DebugConfig.metadataUrl = stub.url();
        Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key", new ApptimizeOptions());
        final ApptimizeCore core = Apptimize.core;
        // The default "none" is returned until an assignment sets the variable.
        final ApptimizeVar<String> color = ApptimizeVar.createString("color", "none");
        waitFor(() -> "green".equals(color.value()));
        Checkout checkout = new Checkout();
        core.runTest("checkout", checkout);
        assertEquals("[red]", checkout.ran.toString());

        stub.setMetadata(metadata(3, "blue"));
        // reload fetches the metadata again; version 3 is newer, so "blue" replaces "green".
        Apptimize.coordinator.reload();
        waitFor(() -> "blue".equals(color.value()));
        // Counted before the reload so the wait below can tell that the older metadata has really
        // been fetched.
        final int requests = stub.requestCount();
        stub.setMetadata(metadata(1, "old"));
        Apptimize.coordinator.reload();
        waitFor(() -> stub.requestCount() > requests);
        // A finished fetch is not yet a finished apply, so a short pause lets the engine reject
        // version 1 before the checks.
        Thread.sleep(300);
        assertEquals("blue", color.value());
        // The applied version stays 3: the older version 1 was ignored.
        assertEquals(3, core.getExperimentManager().getCurrentState().getTask().getVersion());

        // metadata cannot name a condition's filter (its keys are hidden strings): the rule "plan is pro"
        // is added to the applied metadata, and each change of the attribute applies it again
        Constructor<Condition> constructor = Condition.class.getDeclaredConstructor(ValueType.class, Filter.class, Operator.class, Object.class, Config.class);
        constructor.setAccessible(true);
        ActionMessage applied = (ActionMessage) core.getExperimentManager().getCurrentState().getTask();
        // Record 1 is the colors experiment, second in the metadata; only it gets the condition,
        // so checkout keeps running red.
        applied.getRecords().get(1).conditions.add(constructor.newInstance(ValueType.SCALAR, new KeyFilter("plan"), Operator.EQUALS, "pro", null));
        // "free" fails the condition, so the colors experiment drops out and color falls back to
        // "none".
        core.putValue("plan", "free");
        waitFor(() -> "none".equals(color.value()));
        // "pro" meets the condition again, and the next apply restores "blue".
        core.putValue("plan", "pro");
        waitFor(() -> "blue".equals(color.value()));
        checkout.ran.clear();
        core.runTest("checkout", checkout);
        assertEquals("[red]", checkout.ran.toString());
    }

    @Test
    public void targetingRulesGiveTheFeatureFlagsAndKeepEarlierResults() throws Exception {
        stub.setMetadata(metadata(2, "green"));
        DebugConfig.metadataUrl = stub.url();
        Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key", new ApptimizeOptions());
        final ExperimentEngine manager = Apptimize.core.getExperimentManager();
        // Waits until the first metadata has been applied, since the rule is added to that applied
        // state.
        waitFor(() -> manager.getCurrentState() != null);
        // built here, as metadata cannot name a condition's filter: the rule "true" is "plan is pro"
        Constructor<TargetingRule> rule = TargetingRule.class.getDeclaredConstructor(String.class, List.class, boolean.class, boolean.class, boolean.class);
        Constructor<Condition> condition = Condition.class.getDeclaredConstructor(ValueType.class, Filter.class, Operator.class, Object.class, Config.class);
        rule.setAccessible(true);
        condition.setAccessible(true);
        ((ActionMessage) manager.getCurrentState().getTask()).getTargetingRules().add(rule.newInstance("true",
                Arrays.asList(condition.newInstance(ValueType.SCALAR, new KeyFilter("plan"), Operator.EQUALS, "pro", null)), false, false, false));
        Apptimize.core.putValue("plan", "free");
        // "free" fails the rule's condition, so the flag named "true" resolves false.
        waitFor(() -> Boolean.FALSE.equals(manager.getFeatureFlags().get("true")));

        // a rule's keys are hidden (blank) strings: the value under "" is its name and its flags, with no
        // conditions. The new rule "true" keeps the earlier false; "beta" is true
        stub.setMetadata(metadata(3, "blue").replace("\"version\":3", "\"version\":3,\"targetingRules\":[{\"\":true},{\"\":\"beta\"}]"));
        Apptimize.coordinator.reload();
        waitFor(() -> manager.getFeatureFlags().containsKey("beta"));
        // The TreeMap sorts the keys so the printed map is stable.
        assertEquals("{beta=true, true=false}", new TreeMap<>(manager.getFeatureFlags()).toString());
    }
}
