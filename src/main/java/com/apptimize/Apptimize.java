/*
 * Keeps the SDK's process-wide state in static fields and starts it. setup resets the metadata
 * latch, sets the lock file and the pending attributes, then runs ApptimizeInitializer on the
 * calling thread. Until the core is set, runWhenReady queues actions, and runPendingActions later
 * runs them in order. The single metadata listener counts down whichever latch is current.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

// The SDK's entry point: setup(..) starts it; the state it builds is kept here for its parts.
public final class Apptimize {
    static final String logTag = Apptimize.class.getSimpleName();
    /**
     * Guards pendingActions and the core checks in runWhenReady and disable.
     */
    static final Object lock = new Object();

    /**
     * Shared across setups: setup writes into its options rather than replacing it.
     */
    static final Config environment = new Config();
    static final Registry syncListener = new Registry();
    // released when the metadata of the latest setup has been processed
    static volatile CountDownLatch metaDataLatch = new CountDownLatch(1);
    static final List<OnExperimentsProcessedListener> metadataListener = Collections.<OnExperimentsProcessedListener>singletonList(new OnExperimentsProcessedListener() {
        @Override
        public void onExperimentsProcessed() {
            // Reads the field at call time, so after a new setup it releases the new latch, not
            // the one it replaced.
            metaDataLatch.countDown();
        }
    });
    static final StartupState startupState = new StartupState();
    /**
     * Actions queued before the core exists; touched only under lock.
     */
    private static final List<Runnable> pendingActions = new ArrayList<>();

    // user attributes and defaults given before setup, handed to the experiment engine by it
    static Map<String, Object> pendingUserAttributes = new HashMap<>();
    static Map<String, Object> pendingDefaultAttributes = new HashMap<>();

    /**
     * volatile so that reads from other threads, such as the listeners and getCore, see the core
     * once it is set.
     */
    static volatile ApptimizeCore core;
    static NetworkStatus networkStatus;
    // in developer mode the link to the dashboard goes down and up with the network
    static Runnable networkListener = () -> {
        // Reads core once into a local, so the null check and the calls use the same object.
        ApptimizeCore current = core;
        if (current != null && current.getEventReporter() != null) {
            current.getEventReporter().setEnabled(networkStatus.isBlocked());
        }
    };
    static OnExperimentRunListener participationListener;
    static OnExperimentsProcessedListener updateListener;
    static OnExperimentRunListener resultListener;
    static ExperimentsCoordinator coordinator;
    static CallbackHost listener;
    static ExperimentRunner experimentRunner;
    static Object instrumentation;
    static EventImporter eventImporter;
    static LogListener logListener;
    static boolean overridesEnabled;
    static final Map<ApptimizeVar, Object> overriddenConfiguration = new HashMap<>();

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    // takes a log message instead of the SDK when it answers true
    public interface LogListener {
        boolean onLog(ApptimizeOptions.LogLevel level, String tag, String message);
    }

    // Whether the actions waiting for setup may run: once the core is built. attach(..) is told the
    // environment when setup completes; nothing else gates the start here.
    static final class StartupState {
        boolean isReady() {
            return core != null;
        }

        void attach(Config config) {
        }
    }

    private Apptimize() {
    }

    public static void setup(Context context, String appKey) {
        setup(context, appKey, new ApptimizeOptions());
    }

    public static void setup(Context context, String appKey, ApptimizeOptions options) {
        setup(context, appKey, options, new Properties());
    }

    public static void setup(Context context, String appKey, ApptimizeOptions options, Properties properties) {
        ApptimizeCore.validateProperties(properties);
        environment.getOptions().enabled = options.isMultiprocessModeEnabled();
        // The lock file goes in the app's private files directory and is named after LockManager's
        // class.
        LockManager.lockFile = new File(context.getFilesDir(), LockManager.class.getName());
        // A fresh latch for each setup, so a wait after a second setup doesn't pass on the earlier
        // metadata.
        metaDataLatch = new CountDownLatch(1);
        if (pendingUserAttributes == null) {
            // an earlier setup took the pending attributes over
            pendingUserAttributes = new HashMap<>();
        }
        // Runs the initializer synchronously on the caller's thread.
        new ApptimizeInitializer(appKey, context, properties, options, AppEnvironment.createConfig(context)).run();
    }

    public static ApptimizeCore getCore() {
        return core;
    }

    // runs the action once setup has completed (at once if it has)
    public static void runWhenReady(Runnable action) {
        synchronized (lock) {
            if (core == null) {
                pendingActions.add(action);
                return;
            }
        }
        // The action runs outside the lock on the calling thread, so a long action doesn't hold up
        // other callers.
        action.run();
    }

    static void runPendingActions() {
        List<Runnable> actions;
        synchronized (lock) {
            // Copied and cleared under the lock, then run outside it: an action that queues
            // another one leaves it for the next drain instead of changing the list mid-iteration.
            actions = new ArrayList<>(pendingActions);
            pendingActions.clear();
        }
        for (Runnable action : actions) {
            action.run();
        }
    }

    // waits, as the options allow, for the metadata before the SDK answers for the given reason
    static void post(ApptimizeOptions options, MetaDataWaitReason reason) {
        // Does nothing before setup or without options.
        if (core != null && options != null) {
            new AwaitMetaDataTask(options, reason).run();
        }
    }

    static boolean useNoopTracker() {
        // True when HookInstaller reports that hooks aren't supported.
        return !HookInstaller.isSupported();
    }

    public static void disable() {
        synchronized (lock) {
            // Before setup this does nothing, and the request isn't remembered for a later setup.
            if (core != null) {
                core.getExperimentManager().shutdown();
            }
        }
    }
}
