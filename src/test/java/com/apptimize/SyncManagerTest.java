/*
 * Feeds metadata JSON straight into SyncManager.processEvent, with no network or facade, and reads
 * back the snapshot it produces. variant sets a percent and a "color" string value, experiment
 * wraps variants with optional extra JSON fields, and metadata wraps experiments with a version.
 * apply also passes a set of forced variant ids and a fresh, empty TargetingContext, so targeting
 * sees no attributes. One manager lasts the whole test, so each apply is judged against what
 * earlier ones left.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The rules SyncManager applies to experiment metadata: versions, allocation and targeting.
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
    private final Config config = new Config();
    private SyncManager manager;

    @Before
    public void setUp() {
        Storage store = new Storage(RuntimeEnvironment.getApplication(), StorageType.NON_DURABLE, AppContext.worker);
        // A new manager per test, so each test's versions start from nothing; the user id is
        // "user-1".
        manager = new SyncManager(new ConfigFetcher(store, config, false), store,
                new Storage(RuntimeEnvironment.getApplication(), StorageType.NON_DURABLE, AppContext.worker), new ArrayList<Tracker>(),
                null, new Settings(config, null), new ClientStore(store, config), "user-1", "app-key", config,
                new SessionInfo(new HashMap<String, Object>()));
    }

    /**
     * Example: variant(11, 100, "blue") is id 11, name "v11", percent 100, with color set to
     * "blue".
     */
    static String variant(long id, int percent, String color) {
        return "{\"id\":" + id + ",\"name\":\"v" + id + "\",\"percent\":" + percent
                + ",\"values\":{\"color\":{\"type\":\"string\",\"value\":\"" + color + "\",\"useDefault\":false}}}";
    }

    /**
     * extra is pasted right after the name, so it must begin with a comma, as in
     * ",\"instant\":true".
     */
    static String experiment(long id, String extra, String... variants) {
        return "{\"id\":" + id + ",\"name\":\"t" + id + "\"" + extra + ",\"variants\":[" + String.join(",", variants) + "]}";
    }

    static String metadata(int version, String... experiments) {
        return "{\"version\":" + version + ",\"experiments\":[" + String.join(",", experiments) + "]}";
    }

    /**
     * The forced ids become a set; with none given it is empty and assignment is left to the
     * percentages.
     */
    private Configuration apply(String json, Long... forced) throws Exception {
        Set<Long> ids = new HashSet<>();
        Collections.addAll(ids, forced);
        TargetingContext context = new TargetingContext(new Store(new HashMap<String, Object>()), new HashMap<String, Object>(),
                new HashMap<String, Object>(), new HashMap<String, Boolean>(), new ArrayList<Map<String, Object>>(),
                new HashMap<String, Set<String>>(), ResultCollector.create(), 0);
        // getSnapshot is read after processEvent, so it reflects the last metadata the manager
        // accepted.
        manager.processEvent(ActionMessage.fromJson(new JSONObject(json), config), "metadata", null, false,
                new Payload(new HashMap<Long, VariantInfo>(), new ArrayList<VariantInfo>(), -1L), ids, context);
        return manager.getSnapshot();
    }

    /**
     * null when no assigned variant set color, as when its test is left out.
     */
    private static Object color(Configuration applied) {
        StoredValue value = applied.getVariantValues().get("color");
        return value == null ? null : value.getValue();
    }

    @Test
    public void newerVersionReplacesAndOlderIsIgnored() throws Exception {
        assertEquals("blue", color(apply(metadata(2, experiment(1, "", variant(11, 100, "blue"))))));
        assertEquals("green", color(apply(metadata(3, experiment(1, "", variant(11, 100, "green"))))));

        // Version 1 is older than 3, so it is ignored and the snapshot keeps "green".
        Configuration applied = apply(metadata(1, experiment(1, "", variant(11, 100, "red"))));
        assertEquals("green", color(applied));
        assertEquals(3, manager.getActiveSnapshot().getTask().getVersion());
    }

    @Test
    public void variantsTakeTheirShareAndForcedIdsWin() throws Exception {
        Configuration applied = apply(metadata(1, experiment(1, "", variant(11, 0, "red"), variant(12, 100, "blue"))));
        // A 0 percent variant gets no users, so 12 at 100 percent is chosen, and the key index
        // maps color to it.
        assertEquals(Collections.singleton(12L), applied.getFeatureIds());
        assertEquals(Long.valueOf(12), applied.getKeyIndex().get("color"));

        // a 50/50 split puts the user in one variant, the same one each time
        Set<Long> chosen = apply(metadata(2, experiment(2, "", variant(21, 50, "red"), variant(22, 50, "blue")))).getFeatureIds();
        assertEquals(1, chosen.size());
        // The same user and the same split give the same variant under a new version.
        assertEquals(chosen, apply(metadata(3, experiment(2, "", variant(21, 50, "red"), variant(22, 50, "blue")))).getFeatureIds());

        // Forcing 11 overrides its 0 percent share and brings in its "red".
        applied = apply(metadata(4, experiment(1, "", variant(11, 0, "red"), variant(12, 100, "blue"))), 11L);
        assertEquals(Collections.singleton(11L), applied.getFeatureIds());
        assertEquals("red", color(applied));
    }

    @Test
    public void targetingLeavesTestsOutAndInstantTestsNeedNoEnrolment() throws Exception {
        // a condition that cannot be evaluated (no known operator) leaves its test out
        Configuration applied = apply(metadata(1, experiment(1, ",\"conditions\":[{}]", variant(11, 100, "red"))));
        assertTrue(applied.getFeatureIds().isEmpty());
        assertNull(color(applied));

        // An instant test's value lands among the trigger values, not the feature ids, yet the key
        // index still names variant 21.
        applied = apply(metadata(2, experiment(2, ",\"instant\":true", variant(21, 100, "green"))));
        assertTrue(applied.getFeatureIds().isEmpty());
        assertEquals("green", applied.getTriggerValues().get("color").getValue());
        assertEquals(Long.valueOf(21), applied.getKeyIndex().get("color"));

        // with forced variant ids the instant tests are not applied
        assertTrue(apply(metadata(3, experiment(2, ",\"instant\":true", variant(21, 100, "green"))), 99L).getTriggerValues().isEmpty());
    }
}
