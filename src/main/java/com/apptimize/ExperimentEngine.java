/*
 * Coordinates experiment state for the app. It keeps the locally enabled ids and lets a
 * SyncManager compute the current snapshot from stored metadata, metrics and a targeting context.
 * It passes enrollment, metrics and custom events on to the results store, the event syncer and
 * the results uploader. Attribute and id changes go through refreshExperimentsWith, whose
 * ApplyStateCallback then reaches applyState; a new state arrives through syncState, which resets
 * enrollment and restarts uploads. Almost every method locks the engine instance, and once
 * shutdown sets disabled the public entry points return early.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class ExperimentEngine {
  static final String TAG = ExperimentEngine.class.getSimpleName();
  /**
   * Filled once at class load by decoding each entry of the array below; later code reads it only
   * by fixed index.
   */
  private static final String[] STRINGS;

  static {
    String[] encoded = {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", ""
    };
    STRINGS = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      STRINGS[index] = decode(encoded[index]);
    }
  }

  // Each character is XORed with a repeating five-value key.
  private static String decode(String value) {
    char[] chars = value.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      // index % 5 picks the key, so characters 0, 5 and 10 share one value, 1, 6 and 11 the next,
      // and so on; XORing twice with the same key gives back the input.
      switch (index % 5) {
        case 0:
          key = 127;
          break;
        case 1:
          key = 3;
          break;
        case 2:
          key = 82;
          break;
        case 3:
          key = 118;
          break;
        default:
          key = 86;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  private final ConfigFetcher stateStore;
  private final ResultsStore metrics;
  private final RecentEvents recentEvents;
  private final AttributeStore filterRules;
  private final EventRecorder experimentSource;
  private final SessionTracker exposureTracker;
  private final ClientContext clientContext;
  private final SyncManager syncManager;
  /**
   * Copy-on-write, so addProcessedListener and removeProcessedListener change it without the
   * engine lock; the constructor copies in any listeners it is given.
   */
  List<Apptimize.OnExperimentsProcessedListener> processedListeners;
  private final String clientKey;
  final ResultsUploader dispatcher;
  final EventSyncer eventSyncer;
  private final Store cache;
  private final ClientStore featureFlags;
  private final Context context;

  /**
   * Volatile because recordEvents, enrollId, the track methods and others read it before, or
   * without, taking the lock; only shutdown sets it, and nothing here clears it.
   */
  volatile boolean disabled;
  private PendingRequest handler;
  List<Callback> listeners;
  private List<ExperimentEventListener> eventListeners;
  /**
   * Ids recorded as participating since the last syncState; Set.add returning false is how enroll
   * and enrollId detect a repeat.
   */
  private final Set<Long> enrolledIds;
  private Apptimize.OnExperimentRunListener runListener;
  private Config appConfig;

  private final TaskQueue executor;
  /**
   * Count of open nested requests; only adjustNesting changes it, and only on the timer's worker
   * thread.
   */
  private int nestingDepth ;
  private Method trackMethod;
  private Method tagMethod;
  final boolean explicitEnablingRequired;
  private Settings options;
  private final boolean sendTestInfo;
  /**
   * Locally enabled ids, sent with every applyResult and processEvent call; seeded from stored
   * metadata and saved back by persistIds.
   */
  private final Set<Long> enabledIds;

  @SuppressWarnings("rawtypes")
  public ExperimentEngine(ConfigFetcher stateStore,
                            EventSyncer eventSyncer,
                            RecentEvents recentEvents,
                            ResultsStore metrics,
                            AttributeStore filterRules,
                            ClientStore featureFlags,
                            EventRecorder experimentSource,
                            SessionTracker exposureTracker,
                            Apptimize.OnExperimentRunListener runListener,
                            List<Apptimize.OnExperimentsProcessedListener> processedListeners,
                            Store cache,
                            String applicationKey,
                            String clientKey,
                            Map<String, Object> initUserAttributes,
                            Map<String, Object> initDefaultAttributes,
                            Storage cloudStorage,
                            Storage localStorage,
                            Tracker tracker,
                            ResultsUploader dispatcher,
                            Context context, Config config, Settings options,
                            boolean explicitEnablingRequired, boolean sendTestInfo) {
    nestingDepth = 0;
    disabled = false;
    listeners = new CopyOnWriteArrayList<>();
    this.processedListeners = new CopyOnWriteArrayList<>();
    eventListeners = new CopyOnWriteArrayList<>();
    enrolledIds = new HashSet<>();
    trackMethod = null;
    tagMethod = null;
    clientContext = config.getContext();

    this.stateStore = stateStore;
    this.eventSyncer = eventSyncer;
    this.recentEvents = recentEvents;
    this.metrics = metrics;
    this.filterRules = filterRules;
    this.featureFlags = featureFlags;
    this.experimentSource = experimentSource;
    this.exposureTracker = exposureTracker;
    this.cache = cache;
    this.clientKey = clientKey;
    this.dispatcher = dispatcher;
    this.context = context;
    this.appConfig = config;
    this.runListener = runListener;

    if (processedListeners != null) {
      this.processedListeners.addAll(processedListeners);
    }

    this.explicitEnablingRequired = explicitEnablingRequired;
    this.options = options;
    this.sendTestInfo = sendTestInfo;
    executor = new TaskQueue(AppContext.worker);
    loadReflectiveMethods();

    try {
      // adjustNesting is found by reflection and registered on the timer, so a call made off the
      // worker thread can be re-posted there through handler; a failed lookup is only logged.
      handler = new WorkerRequest(this)
              .withMethod(STRINGS[50], ExperimentEngine.class.getDeclaredMethod("adjustNesting", Integer.class))
              .attach(config.getTimer());
    } catch (NoSuchMethodException e) {
      Logger.warn(TAG, STRINGS[48], e);
    }

    experimentSource.setListener(new ExperimentSourceListener(this));

    // Raw list of trackers handed to SyncManager in this order: a no-op one, the event recorder's
    // own, then the one passed in.
    List sourceList = new ArrayList<>();
    sourceList.add(new NoopTracker());
    sourceList.add(experimentSource.newTracker());
    sourceList.add(tracker);

    syncManager = new SyncManager(stateStore, cloudStorage, localStorage, sourceList, this,
                                       options, featureFlags, clientKey, applicationKey, config,
                                       experimentSource.getSession());
    dispatcher.attach(this);
    syncManager.addListener(new ConfigChangeListener(this));

    // Restores enabled ids from stored metadata, or starts empty when none is stored; this has to
    // happen before the refresh below, which sends enabledIds.
    MetaMetaData currentConfig = stateStore.getConfig();
    if (currentConfig != null) {
      enabledIds = new HashSet<>(currentConfig.getIds());
      Logger.info(TAG, STRINGS[49] + enabledIds.toString());
    } else {
      enabledIds = new HashSet<>();
    }

    maybeSendInstallEvent();
    // The first refresh also merges the caller's initial user and default attributes.
    refreshExperiments(initUserAttributes, initDefaultAttributes);
  }

  private synchronized void refreshExperiments(
          Map<String, Object> userAttributes,
          Map<String, Object> metaData) {
    // RefreshRunnable is the completion callback for ordinary refreshes; onRulesChanged and
    // onRuleChanged pass FlushRunnable and RestartRunnable instead.
    refreshExperimentsWith(userAttributes, metaData, new RefreshRunnable(this));
  }

  private synchronized void refreshExperimentsWith(
          Map<String, Object> userAttributes,
          Map<String, Object> metaData,
          Runnable callback) {
    // A single | rather than || so both scopes are always updated; a changed user scope with
    // unchanged defaults still gives true.
    boolean updateRules = filterRules.update(EventNames.b, userAttributes)
            | filterRules.update(EventNames.g, metaData);

    // The payload read here goes both to applyResult and into ApplyStateCallback, so applyState
    // later judges this payload, not a newer one.
    Payload metricsData = metrics.getPayload();
    syncManager.applyResult(
            metricsData,
            enabledIds,
            this.buildRequestContext(),
            new ApplyStateCallback(this, updateRules, metricsData, callback)
    );
  }
  
  /**
   * Completion step of a refresh: records start times for the new snapshot, resends active ids
   * when attributes changed, and uploads at once when there is something new.
   */
  synchronized void applyState(boolean updateRules, Payload metricsData) {
    Logger.info(TAG, STRINGS[6]);

    Configuration snapshot = this.getSnapshot();

    if (snapshot != null) {
      exposureTracker.recordStarts(snapshot);
    }

    if (updateRules) {
      eventSyncer.sendWithIds(getActiveIds());
    }

    // Example: payload timestamp 2000 against last upload 1500 uploads now; 1500 against 1500
    // uploads only if events are pending.
    if (metricsData.getTimestamp() > metrics.getLastUploadTime() || eventSyncer.hasPending()) {
      dispatcher.uploadNow();
    }
  }

  /**
   * Hands the metadata to processEvent with the current payload, enabled ids and a fresh targeting
   * context; force passes through unchanged.
   */
  synchronized void applyMetaData(ActionMessage action,
                          String name,
                          String detail,
                          boolean force) {
    if (disabled) {
      return;
    }

    syncManager.processEvent(
            action,
            name,
            detail,
            force,
            metrics.getPayload(),
            enabledIds,
            this.buildRequestContext()
    );
  }

  /**
   * Same inputs as applyMetaData without force, but passed to recordEvent instead of processEvent.
   */
  public synchronized void applyFetchedMetaData(ActionMessage action,
                          String name,
                          String detail) {
    if (disabled) {
      return;
    }

    syncManager.recordEvent(
            action,
            name,
            detail,
            metrics.getPayload(),
            enabledIds,
            this.buildRequestContext()
    );
  }
  void applyMetaDataAsync(ActionMessage action,
                          String name,
                          String detail,
                          boolean force) {
    // Returns at once; the work runs later as a TrackAsyncRunnable on the executor, so the caller
    // never waits for the engine lock.
    executor.execute(new TrackAsyncRunnable(this, action, name, detail, force));
  }

  public synchronized void applyDashboardMetaData(ActionMessage action) {
    if(disabled) {
      return;
    }

    syncManager.beginSync(action);
  }

  public synchronized void revertToLocal() {
    if (disabled) {
      return;
    }

    syncManager.revertToLocal();
  }

  /**
   * Runs when a new state takes effect: clearing enrolledIds first lets every id record
   * participation again, then it reports active ids, records start times, replaces the metric
   * variants and refreshes the cache-backed scope before restarting uploads and follow-up work.
   */
  synchronized void syncState(boolean isNewExperiment, Payload metricsData) {
    enrolledIds.clear();

    if (isNewExperiment) {
      // A new experiment reports version -1; otherwise the active state's task version goes with
      // the ids.
      eventSyncer.sendBatchIds(-1, getActiveIds());
    } else {
      eventSyncer.sendBatchIds(getCurrentState().getTask().getVersion(), getActiveIds());
    }

    exposureTracker.recordStarts(getSnapshot());

    metrics.setVariants(metricsData.getEntries(), metricsData.getItems());

    Map<String, Object> cacheSnapshot;
    try {
      cacheSnapshot = cache.getAll();
    } catch (RuntimeException unexpectedException) {
      Logger.error(TAG, STRINGS[7], unexpectedException);
      cacheSnapshot = new HashMap<>();
    }

    if (filterRules.update(EventNames.d, cacheSnapshot)) {
      eventSyncer.sendWithIds(getActiveIds());
    }

    // The uploader starts first, then SendResultsRunnable and DeferredInitRunnable are queued on
    // AppContext.worker.
    dispatcher.start();
    scheduleSync();
    scheduleCleanup();
  }

  final synchronized void scheduleSync() {
    AppContext.worker.submit(new SendResultsRunnable(this));
  }

  final synchronized void scheduleCleanup() {
    AppContext.worker.submit(new DeferredInitRunnable(this));
  }

  final synchronized TargetingContext buildRequestContext() {
    // lastState stays 0 without an active state; otherwise it is the active task's version, e.g. 7
    // for a task at version 7.
    int lastState = 0;
    if (getCurrentState() != null) {
      lastState = getCurrentState().getTask().getVersion();
    }

    return new TargetingContext(cache,
                        getUserAttributes(),
                        getDefaultAttributes(),
                        getFeatureFlags(),
                        getRecentEvents(),
                        getTags(),
                        options.getResult(),
                        lastState);
  }

  /**
   * Each id change refreshes with empty maps, since there are no attributes to merge, and then
   * saves the set; adding an id already present still refreshes and saves.
   */
  public synchronized void enableId(Long id) {
    if (disabled) {
      return;
    }

    this.enabledIds.add(id);
    refreshExperiments(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
    persistIds();
  }

  public synchronized void disableId(Long id) {
    if (disabled) {
      return;
    }

    this.enabledIds.remove(id);
    refreshExperiments(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
    persistIds();
  }

  public synchronized void clearIds() {
    if (disabled) {
      return;
    }

    enabledIds.clear();
    refreshExperiments(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
    persistIds();
  }

  public synchronized void addListener(Callback callback) {
    listeners.add(callback);
  }

  public synchronized void addRunListener(ExperimentEventListener listener) {
    eventListeners.add(listener);
  }

  /**
   * Saves enabledIds through the stored metadata's withIds; with nothing stored it only logs, and
   * the ids stay in memory until a later call.
   */
  public synchronized void persistIds() {
    if (disabled) {
      return;
    }

    MetaMetaData currentData = stateStore.getConfig();

    if (currentData == null) {
      Logger.debug(TAG, STRINGS[5]);
      return;
    }

    MetaMetaData state = currentData.withIds(enabledIds);
    stateStore.setConfig(state);
  }

  /**
   * Like persistIds, but stores the client context's remote ids; enabledIds in memory is left as
   * it is.
   */
  public synchronized void persistRemoteIds() {
    if (disabled) {
      return;
    }

    MetaMetaData currentData = stateStore.getConfig();

    if (currentData == null) {
      Logger.debug(TAG, STRINGS[57]);
      return;
    }

    MetaMetaData state = currentData.withIds(clientContext.getRemoteIds());
    stateStore.setConfig(state);
  }

  public synchronized Long getMetaDataTime() {
    MetaMetaData currentData = stateStore.getConfig();
    return currentData != null ?  currentData.getTime() : null;
  }

  /**
   * On the worker thread the delta is added, and onRequestFinished runs only when the count
   * returns to 0; a call from another thread is re-posted through handler. Example: +1, +1, -1
   * leaves 1 and returns; one more -1 reaches 0 and finishes.
   */
  private void adjustNesting(Integer delta) {
    Logger.debug(TAG, STRINGS[40] + delta);

    if (!appConfig.getTimer().isWorkerThread()) {
      handler.invoke(STRINGS[39], delta);
    } else {
      nestingDepth += delta;
      Logger.debug(TAG, STRINGS[41] + nestingDepth);
      if (nestingDepth != 0) {
        return;
      }

      synchronized (this) {
        syncManager.onRequestFinished();
      }
    }
  }

  public void attach(final ResultCallback callback) {
    callback.onResult(new AttachCallback(this));
  }

  public void recordEvents(List<Attribute> eventList) {
    if (disabled) {
      return;
    }

    eventSyncer.sendRecords(eventList);
  }

  public void removeEvents(List<Attribute> eventList) {
    if (disabled) {
      return;
    }

    eventSyncer.onRecordsSent(eventList);
  }

  /**
   * The id comes from the key index and the value from variant values, falling back to trigger
   * values; a trigger-only hit logs one of two warnings, depending on whether it is a
   * TestExecutionRequest, and is still returned.
   */
  public StoredValue getExperiment(String name) {
    if (disabled) {
      return null;
    }

    StoredValue value = null;
    Long id = null;

    try {
      synchronized (this) {
        Configuration snapshot = this.getSnapshot();

        if (snapshot != null) {
          id = snapshot.getKeyIndex().get(name);
          value = snapshot.getVariantValues().get(name);

          if (value == null) {
            value = snapshot.getTriggerValues().get(name);

            if (value != null) {
              if (value instanceof TestExecutionRequest) {
                Logger.warn(TAG, STRINGS[0] + Constants.formatKey(name) + STRINGS[1]);
              } else {
                Logger.warn(TAG, STRINGS[3] + Constants.formatKey(name) + STRINGS[2]);
              }
            }
          }

          return value;
        }

        return null;
      }
    } finally {
      if (id != null) {
        notifyListeners(id);
      }
    }
  }

  private void notifyListeners(long experimentId) {
    for (ExperimentEventListener listener : eventListeners) {
      listener.onExperiment(experimentId);
    }
  }

  private void notifyEventListeners(String name, EventCategory type, Map<String, Object> params) {
    for (ExperimentEventListener listener : eventListeners) {
      listener.onEvent(name, type, params);
    }
  }

  /**
   * Only an ActionMessage task holds experiments. pushToSdk runs only when tracked is true, while
   * a set run listener is called later on the executor for every experiment found.
   */
  private synchronized void notifyRun(Long id, boolean tracked) {
    Configuration snapshot = this.getSnapshot();

    if (snapshot == null) {
      return;
    }

    Task task = snapshot.getMetaData().getTask();

    if (task instanceof ActionMessage) {
      Experiment experiment = ((ActionMessage)task).getExperiment(id);

      if (tracked && experiment != null) {
        pushToSdk(experiment);
      }

      if (this.runListener != null && experiment != null) {
        executor.execute(new NotifyRunRunnable(this, experiment, tracked));
      }
    }
  }

  void notifyRunListener(Experiment experiment, boolean isEvent) {
    Apptimize.OnExperimentRunListener listener;

    synchronized(this) {
      // The listener is read under the lock but called outside it.
      listener = this.runListener;
    }

    if (listener != null) {
      listener.onExperimentRun(experiment.getTestName(), experiment.getVariantName(), isEvent);
    }
  }

  /**
   * Enrolls only a name that is in the key index and has a variant value, so trigger-only names
   * are skipped. notifyRun happens on every call; participation is recorded and sent, and the
   * uploader started, only the first time the id enters enrolledIds after a syncState.
   */
  public synchronized void enroll(String experimentName) {
    if (disabled) {
      return;
    }

    Configuration snapshot = this.getSnapshot();

    if (snapshot == null) {
      return;
    }

    Long id = snapshot.getKeyIndex().get(experimentName);

    if (id == null) {
      return;
    }

    if (snapshot.getVariantValues().containsKey(experimentName)) {
      boolean tracked = exposureTracker.markParticipated(id);
      notifyRun(id, tracked);

      if (enrolledIds.add(id)) {
        metrics.recordParticipation(id);
        eventSyncer.sendParticipation(id);
        dispatcher.start();
      }
    }
  }

  /**
   * Works in two locked phases. The first claims the id in enrolledIds; on a repeat it only
   * re-notifies an active id as untracked and returns without telling listeners. After a first
   * claim, participation is recorded for any id but sent and tracked only for active ids, and
   * listeners are told in the finally block, outside the lock.
   */
  public void enrollId(final long id) {
    if (disabled) {
      FileEventLogger.logMessage(STRINGS[56] + id);
      return;
    }

    FileEventLogger.logMessage(STRINGS[54] + id);

    synchronized (this) {
      if (!enrolledIds.add(id)) {
        FileEventLogger.logValue(STRINGS[55], id);

        if (this.getActiveIds().contains(id)) {
          FileEventLogger.logValue(STRINGS[52], id);
          notifyRun(id, false);
        }

        return;
      }
    }

    try {
      synchronized (this) {
        metrics.recordParticipation(id);

        if (this.getActiveIds().contains(id)) {
          FileEventLogger.logValue(STRINGS[53], id);
          eventSyncer.sendParticipation(id);

          boolean tracked = exposureTracker.markParticipated(id);
          notifyRun(id, tracked);
        }

        dispatcher.start();
      }
    } finally {
      notifyListeners(id);
    }
  }

  public void trackValue(String name, double value) {
    if (disabled) {
      return;
    }

    synchronized (this) {
      // Sets the metric to the value and sends a category m event carrying it as its only
      // parameter; listeners are told while the lock is held.
      metrics.setMetric(name, value);

      Map<String, Object> eventParameters = new HashMap<>();
      eventParameters.put(STRINGS[51], value);
      eventSyncer.sendCustom(name, EventCategory.m, eventParameters);
      notifyEventListeners(name, EventCategory.m, eventParameters);
      dispatcher.start();
    }
  }

  public void trackCount(String name) {
    if (disabled) {
      return;
    }

    synchronized (this) {
      // Passes 1.0 instead of adding to the metric, unlike incrementValue.
      metrics.setMetric(name, 1.0);

      final Map<String, Object> noParams = new HashMap<>();//no value at all
      eventSyncer.sendCustom(name, EventCategory.m, noParams);
      notifyEventListeners(name, EventCategory.m, noParams);
      dispatcher.start();
    }
  }

  public void trackEventType(String name, EventCategory type, Map<String, Object> params) {
    if (disabled) {
      return;
    }

    // A null name throws only after the disabled check, and listeners are told before the lock is
    // taken.
    if (name == null) {
      throw new NullPointerException(STRINGS[4]);
    }

    notifyEventListeners(name, type, params);

    synchronized (this) {
      // Categories j and n are only sent as events; the others also set a metric keyed by the
      // category's v3 prefix plus buildEventName, which for any category but k and d is the plain
      // name.
      if (type != EventCategory.j && type != EventCategory.n) {
        metrics.setMetric(type.getV3Prefix() + buildEventName(name, type, params), 1.0);
      }

      eventSyncer.sendCustom(name, type, params);
      dispatcher.start();
    }
  }

  /**
   * For categories k and d the key is built from up to three parameter values, each one after the
   * first preceded by a separator only when something came before; with none present the result is
   * empty.
   */
  private static String buildEventName(String name, EventCategory type, Map<String, Object> params) {
    if (type == EventCategory.k || type == EventCategory.d) {
      String result = "";
      if (params.containsKey(STRINGS[22])) {
        result += params.get(STRINGS[18]);
      }
      if (STRINGS[16].equals(params.get(STRINGS[17]))) {
        if (params.containsKey(STRINGS[11])) {
          if (result.length() > 0) {
            result += STRINGS[12];
          }
          result += params.get(STRINGS[8]);
        }
      } else if (STRINGS[23].equals(params.get(STRINGS[10])) && params.containsKey(STRINGS[20])) {
        if (result.length() > 0) {
          result += STRINGS[15];
        }
        result += params.get(STRINGS[13]);
      }
      if (params.containsKey(STRINGS[14])) {
        if (result.length() > 0) {
          result += STRINGS[21] + params.get(STRINGS[9]) + "";
        } else {
          result += params.get(STRINGS[19]);
        }
      }
      return result;
    }
    return name;
  }

  public void recordEventWithAttributes(String name, Map<String, Object> params) {
    if (disabled) {
      return;
    }

    synchronized (this) {
      // Goes to sendEvent rather than sendCustom, and sets no metric and tells no listener.
      eventSyncer.sendEvent(name, params);
      dispatcher.start();
    }
  }

  public void trackEventOnce(String name) {
    if (disabled) {
      return;
    }

    final Map<String, Object> noParams = new HashMap<>();//no value at all
    // Listeners are told before the lock; the metric and event then match trackCount's.
    notifyEventListeners(name, EventCategory.m, noParams);
    synchronized (this) {
      metrics.setMetric(name, 1.0);
      eventSyncer.sendCustom(name, EventCategory.m, noParams);
      dispatcher.start();
    }
  }

  public void incrementValue(String valueName, double amount) {
    if (disabled) {
      return;
    }

    synchronized (this) {
      // Adds to the running metric, while the event carries only this call's amount.
      metrics.addToMetric(valueName, amount);

      Map<String, Object> eventParameters = new HashMap<>();
      eventParameters.put(STRINGS[24], amount);
      eventSyncer.sendCustom(valueName, EventCategory.m, eventParameters);
      notifyEventListeners(valueName, EventCategory.m, eventParameters);
      dispatcher.start();
    }
  }

  public void sendPendingRequest() {
    if (disabled) {
      return;
    }

    HttpURLConnection connection;
    Payload payloadToDrop;
    MetaMetaData currentState;
    List<UrlRequest> urls;
    Map<String,Object> tags;
    Map<String,Object> customTags;
    long startTimestamp;
    List<JSONObject> requestEvents;

    // Collects all the upload needs under the lock and uploads outside it, so the network request
    // does not block other engine calls.
    synchronized (this) {
      currentState = syncManager.getActiveSnapshot();

      if (currentState == null) {
        Logger.verbose(TAG, STRINGS[26]);
        return;
      }

      payloadToDrop = metrics.getPayload();
      tags = filterRules.getDeviceAttributes();
      customTags = filterRules.getUserAttributes();
      startTimestamp = metrics.getLastUploadTime();
      requestEvents = eventSyncer.takeQueued();
      urls = currentState.getTask().getResultUrls();

      if (urls == null || urls.size() == 0) {
        Logger.verbose(TAG, STRINGS[25]);
        return;
      }
    }

    connection = dispatcher.upload(
        urls,
        currentState,
        payloadToDrop,
        tags,
        customTags,
        startTimestamp,
        requestEvents,
        getSnapshot()
    );

    // Only a non-null connection counts as success: the payload sent is marked uploaded and the
    // events sent are matched against the response.
    if (connection != null) {
      this.metrics.markUploaded(payloadToDrop);
      this.eventSyncer.handleBatchResponse(requestEvents, connection);
    }
  }

  public synchronized void shutdown() {
    // Set before anything stops, so entry points return early from here on.
    disabled = true;
    eventSyncer.stop();
    metrics.persist();
    dispatcher.stop();
  }

  public synchronized List<Rule> getExperimentList() {
    if (disabled) {
      // A fresh empty list when disabled or when there is no snapshot; otherwise the snapshot's
      // own rule list.
      return new ArrayList<>();
    }

    Configuration snapshot = syncManager.getSnapshot();

    if (snapshot == null) {
      return new ArrayList<>();
    }

    return snapshot.getRules();
  }

  public synchronized MetaMetaData getCurrentState() {
    return syncManager.getActiveSnapshot();
  }
  
  public synchronized void setUserAttribute(String key, Object value) {
    setAttributeForRule(EventNames.b, key, value);
  }
  
  public synchronized void setAttributeForRule(EventNames eventName, String key, Object value) {
    onRulesChanged(eventName, new SingleEntryMap(this, key, value));
  }
  
  /**
   * Refreshes only when update reports a change and the active task is an ActionMessage; empty
   * maps are passed because the scope was already updated here.
   */
  public synchronized void onRulesChanged(EventNames ruleName, Map<String, Object> metaData) {
    if (disabled) {
      return;
    }

    if (filterRules.update(ruleName, metaData)) {
      MetaMetaData currentState = syncManager.getActiveSnapshot();
      if (currentState != null && currentState.getTask() instanceof ActionMessage) {
        refreshExperimentsWith(Collections.EMPTY_MAP, Collections.EMPTY_MAP, new FlushRunnable(this));
      }
    }
  }

  public synchronized void onRuleChanged(EventNames ruleName) {
    if (disabled) {
      return;
    }

    // The scope is always cleared, but the refresh runs only for an ActionMessage task.
    filterRules.clear(ruleName);

    MetaMetaData state = syncManager.getActiveSnapshot();

    if (state != null && state.getTask() instanceof ActionMessage) {
      refreshExperimentsWith(Collections.EMPTY_MAP, Collections.EMPTY_MAP, new RestartRunnable(this));
    }
  }

  private synchronized void maybeSendInstallEvent() {
    if (ConfigLoader.recordInstallTime(context, appConfig) != null) {
      appConfig.getReporter().record(ApptimizeEvent.z);
    }
  }

  /**
   * Looks up an optional class by name and two static methods on it; if the class or either method
   * is missing, pushToSdk's null check makes it do nothing.
   */
  private synchronized void loadReflectiveMethods() {
    try {
      Class<?> utility = Class.forName(STRINGS[46]);
      trackMethod = utility.getDeclaredMethod(STRINGS[45], String.class, Map.class);
      tagMethod = utility.getDeclaredMethod(STRINGS[44], String.class, String[].class);
      Logger.info(TAG, STRINGS[42]);
    } catch (ClassNotFoundException e) {
      Logger.info(TAG, STRINGS[47]);
    } catch (NoSuchMethodException e) {
      Logger.error(TAG, STRINGS[43]);
    }
  }

  public synchronized void pushToSdk(Experiment experiment) {
    if (trackMethod == null || tagMethod == null || !sendTestInfo) return;

    // Both calls use a null receiver. First an event with the test name, the variant name and
    // their concatenation (test Checkout with variant B gives CheckoutB), then the same event name
    // with one such tag for each participated test from getTestInfo.
    try {
      String eventName = STRINGS[38];
      String experimentName = experiment.getTestName();
      String variantName = experiment.getVariantName();
      Map<String, String> map = new HashMap<>();
      map.put(STRINGS[33], experiment.getTestName());
      map.put(STRINGS[37], experiment.getVariantName());
      map.put(STRINGS[35], experimentName + "" + variantName);
      trackMethod.invoke(null, eventName, map);

      final Map<String, ApptimizeTestInfo> entries = getTestInfo();

      ArrayList<String> participatedTags = new ArrayList<>();
      for (String key : entries.keySet()) {
        ApptimizeTestInfo test = entries.get(key);
        if (test.userHasParticipated()) {
          participatedTags.add(test.getTestName() + "" + test.getEnrolledVariantName());
        }
      }
      String[] tags = new String[]{};
      tags = participatedTags.toArray(tags);
      tagMethod.invoke(null, eventName, tags);
    } catch (IllegalAccessException e) {
      Logger.error(TAG, STRINGS[36]);
    } catch (InvocationTargetException e) {
      Logger.error(TAG, STRINGS[34]);
    }
  }

  /**
   * Holds one entry per active id whose experiment is in the ActionMessage, keyed by test name, so
   * when two active ids share a test name the one iterated last wins; ids without an experiment
   * are logged and skipped.
   */
  public synchronized Map<String, ApptimizeTestInfo> getTestInfo() {
    final Map<String, ApptimizeTestInfo> data = new HashMap<>();
    MetaMetaData currentState = getCurrentState();

    if (currentState == null) return Collections.unmodifiableMap(data);

    Task task = currentState.getTask();

    if (!(task instanceof ActionMessage)) return Collections.unmodifiableMap(data);

    ActionMessage actions = (ActionMessage)task;
    Map<Long, Long> startDates = exposureTracker.getStartDates();

    for (Long activeId : getActiveIds()) {
      Experiment experiment = actions.getExperiment(activeId);

      if (experiment == null) {
        Logger.error(TAG, STRINGS[31] + activeId + STRINGS[32]);
        continue;
      }

      Date startDate = null;

      if (startDates.containsKey(activeId)) {
        startDate = new Date(startDates.get(activeId));
      }

      Date endDate = null;

      if (experiment.getEndTime() != null) {
        endDate = new Date(experiment.getEndTime());
      }

      ApptimizeTestInfo info = new ApptimizeTestInfo(
              experiment.getTestName(),
              experiment.getTestId(),
              experiment.getVariantName(),
              activeId,
              endDate,
              startDate,
              exposureTracker.hasParticipated(activeId)
      );

      data.put(experiment.getTestName(), info);
    }

    return Collections.unmodifiableMap(data);
  }

  /**
   * Unlike getTestInfo it covers every experiment in the task, active or not, keyed by variant id;
   * the outer map and each entry are read-only.
   */
  public synchronized Map<Long, Map<String, Object>> getEnrolledMetadata() {
    final HashMap<Long, Map<String, Object>> data = new HashMap<>();
    MetaMetaData currentState = getCurrentState();

    if (currentState == null) return Collections.unmodifiableMap(data);

    Task task = currentState.getTask();
    if (!(task instanceof ActionMessage)) return Collections.unmodifiableMap(data);

    ActionMessage actions = (ActionMessage)task;

    for (Experiment experiment : actions.getExperiments()) {
      Map<String, Object> current = new HashMap<String, Object>();
      current.put(STRINGS[27], experiment.getVariantId());
      current.put(STRINGS[30], experiment.getVariantName());
      current.put(STRINGS[29], experiment.getTestId());
      current.put(STRINGS[28], experiment.getTestName());
      data.put(experiment.getVariantId(), Collections.unmodifiableMap(current));
    }

    return Collections.unmodifiableMap(data);
  }

  public String getClientKey() {
    return clientKey;
  }

  public void setRunListener(Apptimize.OnExperimentRunListener listener) {
    this.runListener = listener;
  }

  public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
    this.processedListeners.add(listener);
  }

  public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
    this.processedListeners.remove(listener);
  }

  final synchronized Set<Long> getActiveIds() {
    // Active ids come from SyncManager's feature ids, not from enabledIds.
    return syncManager.getFeatureIds();
  }

  public synchronized Store getCache() {
    return cache;
  }

  public synchronized Configuration getSnapshot() {
    return syncManager.getSnapshot();
  }

  public synchronized Map<String,Object> getUserAttributes() {
    return Collections.unmodifiableMap(filterRules.getUserAttributes());
  }

  public synchronized Map<String,Object> getDefaultAttributes() {
    return filterRules.getDefaults();
  }

  public synchronized Map<String,Object> getAttributes(AttributeScope scope) {
    return filterRules.lookup(scope);
  }

  public synchronized Map<String,Object> getRuleAttributes(EventNames eventName) {
    return filterRules.getScope(eventName);
  }

  public synchronized Map<String, Boolean> getFeatureFlags() {
    return Collections.unmodifiableMap(featureFlags.getFeatureFlags());
  }

  public synchronized Map<String, Set<String>> getTags() {
    return Collections.unmodifiableMap(experimentSource.getTags());
  }

  public synchronized List<Map<String, Object>> getRecentEvents() {
    return Collections.unmodifiableList(recentEvents.getEvents());
  }
}
