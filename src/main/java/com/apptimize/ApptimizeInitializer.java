/*
 * Builds and wires the whole SDK runtime on a background thread from an app key, a context,
 * configurable properties, options and pairing info. All of `run()` happens while holding
 * `Apptimize.lock` and a `LockManager` lock. It derives the device id, endpoint, transport and
 * effective app key, and builds storage, network status and a request signer. Then it decides
 * developer mode, builds the stores, syncer, experiment engine and coordinator, an event reporter
 * only in developer mode, the core and the experiment runner, publishing them through static
 * fields on `Apptimize`. After the `LockManager` lock is released it runs pending actions, starts
 * event importing and signals the syncer, then records the initialized event and starts metadata
 * polling.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Properties;

/**
 * Holds the inputs captured at construction; no work happens until `run()` is called, and every
 * component it builds is stored in `Apptimize` statics rather than in this object.
 */
final class ApptimizeInitializer implements Runnable {

    /**
     * Used as the app key only when the configurable properties supply no display-name override.
     */
    final String inputAppKey;

    final Context context;

    /**
     * Read for the endpoint override, the debug-build flag, the display name, debug mode, the
     * settings endpoint and the metadata poll interval.
     */
    final Properties configurableProperties;

    final ApptimizeOptions options;

    /**
     * Passed only to `AppEnvironment.verifyAppKey` when developer mode is being decided.
     */
    final AppKeyConfig pairingInfo;

    /**
     * Twelve strings filled by the static block below; `run()` reads them by index for log
     * messages, the default endpoint, a reporter tag and an event attribute key.
     */
    private static final String[] STRINGS;

    // Decodes the string table used by this class.
    static {
        // Sized 12 to match the highest index, 11, that `run()` reads.
        String[] table = new String[12];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int next = -1;
        // Each pass takes the current `encoded` string, turns it into a string, stores it at
        // `index`, and then sets up the slot and `current` value for the next pass.
        decode: while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            // A one-character string goes straight to the XOR step in state 0. Any other length
            // starts in state 1, which stores the result if no characters remain and otherwise
            // switches to state 0.
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        // The key cycles through five values by character position; for example,
                        // position 7 gives 7 % 5 = 2 and uses the third key.
                        switch (pos % 5) {
                            case 0:
                                key = 46;
                                break;
                            case 1:
                                key = 25;
                                break;
                            case 2:
                                key = 77;
                                break;
                            case 3:
                                key = 102;
                                break;
                            default:
                                key = 97;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        // For a non-empty string this breaks after one character, so control
                        // returns to the state 1 check, which stops once `pos` reaches `limit`.
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    state = 1;
                    continue;
                }
                if ((limit = limit) <= pos) {
                    // Interning makes each table entry the canonical instance of its string.
                    String decoded = new String(buffer).intern();
                    int end = limit;
                    // The slot filled equals `current` + 1: the first pass has `current` -1 and
                    // takes the default branch into slot 0, `current` 0 fills slot 1, and so on up
                    // to `current` 10 filling slot 11.
                    switch (current) {
                        case 0:
                            target[index] = decoded;
                            target = table;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue decode;
                        case 1:
                            target[index] = decoded;
                            target = table;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue decode;
                        case 2:
                            target[index] = decoded;
                            target = table;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue decode;
                        case 3:
                            target[index] = decoded;
                            target = table;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue decode;
                        case 4:
                            target[index] = decoded;
                            target = table;
                            index = 6;
                            encoded = "";
                            next = 5;
                            continue decode;
                        case 5:
                            target[index] = decoded;
                            target = table;
                            index = 7;
                            encoded = "";
                            next = 6;
                            continue decode;
                        case 6:
                            target[index] = decoded;
                            target = table;
                            index = 8;
                            encoded = "";
                            next = 7;
                            continue decode;
                        case 7:
                            target[index] = decoded;
                            target = table;
                            index = 9;
                            encoded = "";
                            next = 8;
                            continue decode;
                        case 8:
                            target[index] = decoded;
                            target = table;
                            index = 10;
                            encoded = "";
                            next = 9;
                            continue decode;
                        case 9:
                            target[index] = decoded;
                            target = table;
                            index = 11;
                            encoded = "";
                            next = 10;
                            continue decode;
                        case 10:
                            target[index] = decoded;
                            // The table becomes visible through `STRINGS` only after all twelve
                            // slots are filled.
                            STRINGS = table;
                            break decode;
                        default:
                            target[index] = decoded;
                            target = table;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }

    /**
     * Stores the references as given; nothing is checked or copied here.
     */
    ApptimizeInitializer(String appKey, Context context, Properties configurableProperties, ApptimizeOptions options, AppKeyConfig pairingInfo) {
        this.inputAppKey = appKey;
        this.context = context;
        this.configurableProperties = configurableProperties;
        this.options = options;
        this.pairingInfo = pairingInfo;
    }
    
    @Override
    public void run() {
        ReleasableLock lock = null;
        try {
            // Serializes this setup with any other code that synchronizes on `Apptimize.lock`.
            synchronized (Apptimize.lock) {
                Logger.info(Apptimize.logTag, STRINGS[4] + inputAppKey + STRINGS[10]);

                // Released explicitly before the post-setup steps, or in `finally` if an exception
                // leaves it held.
                lock = LockManager.acquire();

                // The device id feeds the results uploader, the experiment engine, the device
                // nickname and the event reporter.
                String deviceId = AppEnvironment.resolveValue(context, Apptimize.environment);
                // Precedence is: the built-in default, then `DebugConfig.endpointOverride`, then
                // the property value. When both overrides are set, the property wins.
                String endpoint = STRINGS[2];
                if (DebugConfig.endpointOverride != null) {
                    endpoint = DebugConfig.endpointOverride;
                }
                String altEndpoint = ApptimizeCore.getEnvironment(configurableProperties);
                if (altEndpoint != null) {
                    endpoint = altEndpoint;
                }

                // A property value takes priority; only when it is absent does
                // `DebugConfig.debugBuild` decide. The `Boolean` is unboxed in the `if` below.
                Boolean isDebugBuilt = ApptimizeCore.getOptionalBoolean(configurableProperties);
                if (isDebugBuilt == null) {
                    isDebugBuilt = DebugConfig.debugBuild;
                }

                HttpTransport transport;
                if (isDebugBuilt) {
                    // The local server is created lazily the first time it is needed and reused by
                    // later initializations.
                    if (DebugConfig.localServer == null) {
                        DebugConfig.initLocalServer();
                    }

                    transport = new HttpTransport(DebugConfig.localServer);
                } else {
                    transport = new HttpTransport();
                }

                // This effective key, not `inputAppKey`, is what the signer, key verification,
                // uploader, engine, reporter and initialized event all receive.
                String appKey = ApptimizeCore.getDisplayName(configurableProperties);
                if (appKey == null) {
                    appKey = this.inputAppKey;
                }

                // Both stores are bound to `AppContext.worker`; the durable one backs almost every
                // component built below.
                Storage durableStore = Registry.getStorage(context, StorageType.DURABLE, AppContext.worker);
                Storage nonDurableStore = Registry.getStorage(context, StorageType.NON_DURABLE, AppContext.worker);

                // Written to the static field first because the signer on the next lines and the
                // event reporter later read it from there.
                Apptimize.networkStatus = new NetworkStatus(context, Apptimize.networkListener, Apptimize.environment);
                ClientIdentity clientIdentity = new ClientIdentity(AppEnvironment.getDeviceMakeModel(), AppEnvironment.getSdkVersion());
                RequestSigner requestSigner = new RequestSigner(transport, new SecureRandom(), clientIdentity, appKey, Apptimize.environment, Apptimize.networkStatus);

                // Each check only runs while the previous ones still allow developer mode
                boolean developerMode = !DebugConfig.developerModeDisabled;
                developerMode = developerMode && !options.isDeveloperModeDisabled();
                // For example, a debuggable app with no disabling flags gets developer mode
                // without `verifyAppKey` ever being called.
                developerMode = developerMode && (ApptimizeCore.isDebugMode(configurableProperties) ||
                        AppEnvironment.isDebuggable(context, Apptimize.environment) ||
                        AppEnvironment.verifyAppKey(context, appKey, pairingInfo, requestSigner, Apptimize.environment));

                // Activities in a separate process with multiprocess mode on only log info.
                // Without multiprocess mode they log an error and record a
                // `MULTIPROCESS_UNSUPPORTED` event. Multiprocess mode without such activities only
                // logs a warning.
                if (AppEnvironment.hasSeparateProcessActivities(context)) {
                    if (options.isMultiprocessModeEnabled()) {
                        Logger.info(Apptimize.logTag, STRINGS[9]);
                    } else {
                        Logger.error(Apptimize.logTag, STRINGS[5]);
                        Apptimize.environment.getReporter().record(ApptimizeEvent.MULTIPROCESS_UNSUPPORTED);
                    }

                } else if (options.isMultiprocessModeEnabled()) {
                    Logger.warn(Apptimize.logTag, STRINGS[8]);
                }
                ResultsStore results = new ResultsStore(durableStore, Apptimize.environment);
                AttributeStore configStore = new AttributeStore(durableStore, Apptimize.environment);
                RecentEvents experimentStore = new RecentEvents(durableStore, Apptimize.environment);
                // Dispatch runs on `AppContext.dispatch`, separate from the worker used by
                // storage.
                final EventDispatcher dispatcher = EventDispatcher.create(durableStore, Apptimize.environment, AppContext.dispatch);

                EventSyncer syncer = new EventSyncer(durableStore, configStore, experimentStore, Apptimize.syncListener, Apptimize.environment,
                        dispatcher, new TaskQueue(AppContext.queue));
                // The syncer is restarted before the engine that uses it is built, but is only
                // told it is ready near the end, after the lock is released.
                syncer.restart();
                final SessionTracker tracker = new SessionTracker(durableStore, Apptimize.environment);
                ConfigFetcher fetcher = new ConfigFetcher(durableStore, Apptimize.environment, false);
                ClientStore clientStore = new ClientStore(durableStore, Apptimize.environment);

                ActivityRunner activityRunner = new ActivityRunner();

                ImageLoader imageLoader = new ImageLoader(context, activityRunner, AppContext.worker, Apptimize.networkStatus, Apptimize.environment);

                final EventRecorder eventRecorder = new EventRecorder(durableStore, Apptimize.environment, requestSigner, activityRunner, AppContext.worker);

                Tracker defaultTracker;
                // When the no-op tracker is not selected, the image loader doubles as the default
                // tracker.
                if (Apptimize.useNoopTracker()) {
                    defaultTracker = new NoopTracker();
                } else {
                    defaultTracker = imageLoader;
                }

                // The settings endpoint comes from the properties alone and is independent of the
                // `endpoint` chosen above.
                final Settings settings = new Settings(Apptimize.environment, ApptimizeCore.getEndpoint(configurableProperties));
                final ResultsUploader resultsUploader = new ResultsUploader(appKey, deviceId, requestSigner, settings, configurableProperties, Apptimize.environment);

                final ExperimentEngine experimentEngine = new ExperimentEngine(
                        fetcher, syncer, experimentStore, results, configStore, clientStore, eventRecorder,
                        tracker, Apptimize.participationListener, Apptimize.metadataListener, ContextProvider.create(context, Apptimize.environment),
                        appKey, deviceId, Apptimize.pendingUserAttributes, Apptimize.pendingDefaultAttributes, durableStore,
                        nonDurableStore, defaultTracker, resultsUploader, context.getApplicationContext(),
                        Apptimize.environment, settings, options.isExplicitEnablingRequired(),
                        options.isThirdPartyEventExportingEnabled());

                // Handed over to the experiment engine above
                Apptimize.pendingUserAttributes = null;

                // The reporter is given the engine only once the engine is fully constructed.
                Apptimize.environment.getReporter().register(experimentEngine);

                // Stored statically before the reporter is built, because the reporter constructor
                // reads `Apptimize.coordinator`.
                Apptimize.coordinator = ExperimentsCoordinator.create(requestSigner, experimentEngine, configurableProperties, Apptimize.updateListener,
                        Apptimize.startupState, Apptimize.resultListener, settings, Apptimize.environment, developerMode);
                final EventReporter eventReporter;
                // Only developer mode gets a realtime connection and an event reporter. Otherwise
                // `eventReporter` stays null, and every later use checks for that.
                if (developerMode) {
                    String nickname = AppEnvironment.getDeviceDisplayName(this.options, deviceId);
                    String msg = String.format(STRINGS[7], nickname);
                    Logger.info(Apptimize.logTag, msg);

                    msg = STRINGS[3] + endpoint;
                    Logger.notice(Apptimize.logTag, msg);

                    FileEventLogger.setup(Apptimize.environment, context);

                    // The factory receives this initializer, so it can reach the captured context,
                    // options and properties.
                    RequestFactory requestFactory = new RequestFactory(this);
                    RealtimeConnection realtimeConnection = new RealtimeConnection(endpoint, requestFactory, Apptimize.environment);
                    eventReporter = new EventReporter(appKey, deviceId, nickname, realtimeConnection,
                            experimentEngine, Apptimize.coordinator, Apptimize.environment,
                            Apptimize.networkStatus.isBlocked());
                    experimentEngine.addRunListener(eventReporter);
                    // Repeats the multiprocess check from above so that the unsupported case is
                    // also tagged over the realtime reporter.
                    if (AppEnvironment.hasSeparateProcessActivities(context)) {
                        if (!options.isMultiprocessModeEnabled()) {
                            eventReporter.sendTag(STRINGS[6]);
                        }
                    }
                } else {
                    Logger.info(Apptimize.logTag, STRINGS[0]);
                    eventReporter = null;
                }

                // Built only after the reporter decision, so the core receives either a live
                // reporter or null.
                Apptimize.core = new ApptimizeCore(experimentEngine, eventReporter,
                        Apptimize.environment, context, appKey, durableStore,
                        nonDurableStore, options, configurableProperties);

                // With hooks supported, the runner observes every activity through lifecycle
                // callbacks; this cast requires the application context to be an `Application`.
                // Without hooks, no runner exists and a developer-mode reporter gets an
                // `ExportAdapter` handler instead.
                if (HookInstaller.isSupported()) {
                    if (Apptimize.listener != null) {
                        if (eventReporter != null) {
                            eventReporter.attachTo(Apptimize.listener);
                        }
                    }

                    Apptimize.experimentRunner = new ExperimentRunner(
                            context.getClassLoader(), (InstrumentationHook) Apptimize.instrumentation, eventReporter, Apptimize.environment,
                            experimentEngine, activityRunner, imageLoader,
                            options.isExplicitEnablingRequired());
                    ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(Apptimize.experimentRunner);
                } else {
                    Apptimize.experimentRunner = null;
                    if (eventReporter != null)
                        eventReporter.setHandler(new ExportAdapter(eventReporter, context));
                }

                // Asks the reporter to flush whatever it has queued so far, now that all wiring is
                // done.
                if (eventReporter != null) {
                    eventReporter.requestFlush();
                }

                // Nulling `lock` keeps the `finally` block from releasing it a second time.
                lock.release();
                lock = null;

                // Actions queued before initialization run only if the startup state already
                // reports ready; otherwise they stay pending.
                if (Apptimize.startupState.isReady()) {
                    Apptimize.runPendingActions();
                }

                // The importer is always created and stored, but only started when third-party
                // event importing is enabled.
                Apptimize.eventImporter = EventImporter.create(context, Apptimize.core);
                if (options.isThirdPartyEventImportingEnabled()) {
                    Apptimize.eventImporter.start();
                }

                syncer.signalReady();
                // Records the initialized event with a single attribute mapping one fixed key to
                // the effective app key.
                experimentEngine.recordEventWithAttributes(EventNames.INITIALIZED.name(), new SingleEntryMap(experimentEngine, STRINGS[11], appKey));
                Apptimize.startupState.attach(Apptimize.environment);
                // Polling starts last, at the interval read from the properties, after everything
                // it depends on exists.
                MetadataFetcher.start(requestSigner, experimentEngine, Apptimize.environment, ApptimizeCore.getPollIntervalMs(configurableProperties));
            }
        } catch (ApptimizeException e) {
            // An `ApptimizeException` from any step is logged and not rethrown. Later steps are
            // skipped, and statics already assigned keep their values.
            Log.e(Apptimize.logTag, STRINGS[1], e);
        } finally {
            // a step that failed before the release above still lets the next setup take the lock
            if (lock != null) {
                lock.release();
            }
        }
    }
}
