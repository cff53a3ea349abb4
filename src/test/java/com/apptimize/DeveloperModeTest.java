package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.DashboardServerStub;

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
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    @After
    public void tearDown() {
        if (Apptimize.core != null && Apptimize.core.getEventReporter() != null) {
            Apptimize.core.getEventReporter().stop();
        }
        DebugConfig.endpointOverride = null;
        dashboard.stopQuietly();
    }

    private static void awaitConnected(RealtimeConnection link) throws InterruptedException {
        for (int i = 0; i < 500 && !link.isConnected(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(link.isConnected());
    }

    private static int failedSends() {
        int failed = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(RealtimeConnection.TAG)) {
            if (item.type == Log.ERROR && item.msg.contains("UnsupportedEncodingException")) failed++;
        }
        return failed;
    }

    @Test
    public void linkGreetsTakesCommandsAndReconnects() throws Exception {
        ApptimizeVar.createString("greeting", "hello");
        Apptimize.setup(app, "developer-mode-app-key");
        EventReporter reporter = Apptimize.core.getEventReporter();
        assertNotNull(reporter);
        final AtomicInteger commits = new AtomicInteger();
        reporter.setHandler(new MessageHandler2() {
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
        awaitConnected(reporter.transport);
        assertEquals(1, dashboard.openedCount());
        for (int i = 0; i < 250 && failedSends() < 3; i++) Thread.sleep(20);
        assertEquals(3, failedSends());
        assertTrue(dashboard.received.isEmpty());

        // a blank command string is the first branch: flush and commit, the link stays
        dashboard.sendCommand("{}");
        for (int i = 0; i < 250 && commits.get() == 0; i++) Thread.sleep(20);
        assertEquals(1, commits.get());
        assertTrue(reporter.isReady());

        // any other command falls to the last branch, which closes the link: it comes back
        dashboard.sendCommand("{\"\":\"unknown\"}");
        for (int i = 0; i < 250 && reporter.isReady(); i++) Thread.sleep(20);
        assertFalse(reporter.isReady());
        awaitConnected(reporter.transport);
        assertEquals(2, dashboard.openedCount());

        // the dashboard drops the link: reconnected after the wait
        dashboard.dropAll();
        for (int i = 0; i < 250 && reporter.isReady(); i++) Thread.sleep(20);
        awaitConnected(reporter.transport);
        assertEquals(3, dashboard.openedCount());

        // offline shuts the link down, back online it connects again; once stopped it stays down
        reporter.setEnabled(true);
        assertEquals(ConnectionState.STOPPED, reporter.transport.state);
        reporter.setEnabled(false);
        awaitConnected(reporter.transport);
        reporter.stop();
        reporter.setEnabled(true);
        reporter.setEnabled(false);
        assertEquals(ConnectionState.STOPPED, reporter.transport.state);
    }

    @Test
    public void appKeyVerificationIsRefused() {
        AppKeyConfig pairing = new AppKeyConfig();
        pairing.publicKey = "0123456789abcdef";
        assertFalse(AppEnvironment.verifyAppKey(app, "key-0123456789ab", pairing, null, new Config()));
        assertFalse(PreferenceStore.getInstance().getBoolean(app, "", false));

        // a key that does not end with the pairing's key is not sent to verification at all
        assertFalse(AppEnvironment.verifyAppKey(app, "another-key", pairing, null, new Config()));
    }
}
