/*
 * Starts a DashboardServerStub for each test, points DebugConfig.endpointOverride at it and marks
 * the Robolectric application debuggable, so Apptimize.setup opens the realtime link to it.
 * Progress is observed through RealtimeConnection's state, the stub's opening count and a count of
 * error log lines from failed sends. await idles the main looper between polls, so work the SDK
 * posts to the main thread gets run while the test waits. setUp and tearDown both clear the cached
 * debuggable answer and tearDown stops the reporter, so each test starts without a link.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.DashboardServerStub;
import stubs.MetadataServerStub;

// Developer mode: the live link to the dashboard stub, set up through the facade of a debuggable app.
@RunWith(RobolectricTestRunner.class)
public class DeveloperModeTest {
    private DashboardServerStub dashboard;
    private Application app;

    @Before
    public void setUp() throws Exception {
        dashboard = DashboardServerStub.startNew();
        DebugConfig.endpointOverride = dashboard.url();
        app = RuntimeEnvironment.getApplication();
        // The debuggable flag is set on the application's info, then the cached answer is cleared
        // so the SDK reads the flag again.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        forgetDebuggable();
    }

    @After
    public void tearDown() throws Exception {
        // Guarded because a setup that failed leaves no core or reporter to stop.
        if (Apptimize.core != null && Apptimize.core.getEventReporter() != null) {
            Apptimize.core.getEventReporter().stop();
        }
        DebugConfig.endpointOverride = null;
        dashboard.stopQuietly();
        forgetDebuggable();
    }

    // the debuggable answer is cached for the process: forget it before and after these tests
    private static void forgetDebuggable() throws Exception {
        // The field is private and static, so it is reached through reflection and set to null on
        // the class itself.
        Field cache = AppEnvironment.class.getDeclaredField("debuggableCache");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    // waits (running the main looper's work) until the condition holds
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 500 rounds of 20 ms, about ten seconds, then asserts one final time.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static int failedSends() {
        int failed = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(RealtimeConnection.TAG)) {
            // Each matching error line of RealtimeConnection's tag counts as one send in these
            // tests, which is how they count messages sent.
            if (item.type == Log.ERROR && item.msg.contains("UnsupportedEncodingException")) failed++;
        }
        return failed;
    }

    @Test
    public void linkGreetsTakesCommandsAndReconnects() throws Exception {
        // Declared before setup so that it is among the variables sent when the link connects.
        ApptimizeVar.createString("greeting", "hello");
        Apptimize.setup(app, "developer-mode-app-key");
        EventReporter reporter = Apptimize.core.getEventReporter();
        assertNotNull(reporter);
        final AtomicInteger commits = new AtomicInteger();
        // Only commit is counted; every other command is accepted and ignored.
        reporter.setHandler(new EditCommandHandler() {
            @Override public void handleAdd(JSONObject message) { }
            @Override public void handleRemove(JSONObject message) { }
            @Override public void handleSelect(JSONObject message) { }
            @Override public void handleUpdate(JSONObject message) { }
            @Override public void handleReplace(JSONObject message) { }
            @Override public void handleReset(JSONObject message) { }
            @Override public void commit() { commits.incrementAndGet(); }
        });

        // connects and sends its greeting, the variables and the attribute keys: each goes through
        // the gzip helper, whose charset name is a hidden (blank) string, so none leaves the device
        RealtimeConnection link = reporter.transport;
        await(() -> link.isConnected() && dashboard.openedCount() == 1);
        await(() -> failedSends() == 3);
        // The stub has received nothing at all.
        assertTrue(dashboard.received.isEmpty());

        // a blank command string is the first branch: flush and commit, the link stays
        dashboard.sendCommand("{}");
        await(() -> commits.get() == 1);
        // After the commit the reporter is still ready.
        assertTrue(reporter.isReady());

        // any other command falls to the last branch, which closes the link: it comes back
        dashboard.sendCommand("{\"\":\"unknown\"}");
        // isReady turns false once the link closes, and the second opening count shows it
        // connected again.
        await(() -> !reporter.isReady());
        await(() -> link.isConnected() && dashboard.openedCount() == 2);

        // the dashboard drops the link: reconnected after the wait
        dashboard.dropAll();
        await(() -> !reporter.isReady());
        await(() -> link.isConnected() && dashboard.openedCount() == 3);

        // offline shuts the link down, back online it connects again; once stopped it stays down
        reporter.setEnabled(true);
        // The STOPPED state is checked right away because setEnabled(true) stops the link before
        // it returns.
        assertEquals(ConnectionState.STOPPED, link.state);
        reporter.setEnabled(false);
        // setEnabled(false) connects again, which is the fourth opening.
        await(() -> link.isConnected() && dashboard.openedCount() == 4);
        reporter.stop();
        reporter.setEnabled(true);
        reporter.setEnabled(false);
        assertEquals(ConnectionState.STOPPED, link.state);
    }

    @Test
    public void appKeyVerificationIsRefused() {
        AppKeyConfig pairing = new AppKeyConfig();
        pairing.publicKey = "0123456789abcdef";
        // The app key is expected to fail verification, and the boolean preference read back
        // afterwards stays false.
        assertFalse(AppEnvironment.verifyAppKey(app, "key-0123456789ab", pairing, null, new Config()));
        assertFalse(PreferenceStore.getInstance().getBoolean(app, "", false));

        // a key that does not end with the pairing's key is not sent to verification at all
        assertFalse(AppEnvironment.verifyAppKey(app, "another-key", pairing, null, new Config()));
    }

    @Test
    public void trackedEventsGoToTheLink() throws Exception {
        Apptimize.setup(app, "developer-mode-app-key");
        RealtimeConnection link = Apptimize.core.getEventReporter().transport;
        // Waits for the three sends made on connecting, so the count below starts from 3.
        await(() -> link.isConnected() && failedSends() == 3);
        Apptimize.core.trackEvent("purchase", EventCategory.d, Collections.<String, Object>emptyMap());
        Apptimize.core.setDouble("price", 2);
        Apptimize.core.recordDouble("revenue", 3);
        // The event, the double that is set and the double that is recorded are three more sends,
        // making six in all.
        await(() -> failedSends() == 6);
    }

    @Test
    public void openingTheLinkRecordsNoParticipation() throws Exception {
        MetadataServerStub stub = new MetadataServerStub();
        // Serves the metadata that SyncManagerSetupTest.metadata(2, "green") builds, in place of
        // the default.
        stub.setMetadata(SyncManagerSetupTest.metadata(2, "green"));
        DebugConfig.metadataUrl = stub.url();
        try {
            ApptimizeVar.createString("color", "none");
            Apptimize.setup(app, "developer-mode-app-key");
            // Waits until the applied snapshot has a value for color.
            await(() -> Apptimize.core.getExperimentManager().getSnapshot() != null
                    && Apptimize.core.getExperimentManager().getSnapshot().getVariantValues().containsKey("color"));
            // the variables are sent again on each connection, now with the applied value
            RealtimeConnection link = Apptimize.core.getEventReporter().transport;
            await(() -> link.isConnected() && dashboard.openedCount() == 1);
            dashboard.dropAll();
            // Dropping the link forces a second connection, and at least six failed sends means
            // both connections sent their messages.
            await(() -> link.isConnected() && dashboard.openedCount() == 2 && failedSends() >= 6);
            // Sending the variables with their applied value did not record participation in the
            // colors test.
            assertFalse(Apptimize.core.getTestInfos().get("colors").userHasParticipated());
        } finally {
            DebugConfig.metadataUrl = null;
            stub.close();
        }
    }

    @Test
    public void anAppThatStartsOfflineConnectsWhenTheNetworkComesUp() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Before setup, the active network reports that it is disconnected.
        shadowOf(connectivity.getActiveNetworkInfo()).setConnectionStatus(false);
        Apptimize.setup(app, "developer-mode-app-key");
        assertNotNull(Apptimize.core.getEventReporter());
        Thread.sleep(500);
        // No opening within half a second shows that setup does not connect while offline.
        assertEquals(0, dashboard.openedCount());
        shadowOf(connectivity.getActiveNetworkInfo()).setConnectionStatus(true);
        // A connection is expected only after the connectivity change has been broadcast.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> dashboard.openedCount() == 1);
    }
}
