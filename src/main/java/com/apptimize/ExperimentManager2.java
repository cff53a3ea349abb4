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

public class ExperimentManager2 {
  static final String TAG = ExperimentManager2.class.getSimpleName();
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
  private final EventQueue metrics;
  private final ExperimentStore timeProvider;
  private final ConfigStore filterRules;
  private final EventRecorder experimentSource;
  private final SessionTracker exposureTracker;
  private final ClientContext settings;
  private final SyncManager experimentEngine;
  List<Apptimize.OnExperimentsProcessedListener> processedListeners;
  private final String clientKey;
  final ExperimentManager dispatcher;
  final EventSyncer eventRecorder;
  private final Store cache;
  private final ClientStore featureFlags;
  private final Context context;

  volatile boolean disabled;
  private PendingRequest handler;
  List<Callback> listeners;
  private List<ExperimentEventListener> eventListeners;
  private final Set<Long> enrolledIds;
  private Apptimize.OnExperimentRunListener runListener;
  private Config appConfig;

  private final TaskQueue executor;
  private int nestingDepth ;
  private Method trackMethod;
  private Method tagMethod;
  final boolean trackingEnabled;
  private Settings options;
  private final boolean sendTestInfo;
  private final Set<Long> enabledIds;

  @SuppressWarnings("rawtypes")
  public ExperimentManager2(ConfigFetcher stateStore,
                            EventSyncer eventRecorder,
                            ExperimentStore timeProvider,
                            EventQueue metrics,
                            ConfigStore filterRules,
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
                            ExperimentManager dispatcher,
                            Context context, Config config, Settings options,
                            boolean trackingEnabled, boolean sendTestInfo) {
    nestingDepth = 0;
    disabled = false;
    listeners = new CopyOnWriteArrayList<>();
    this.processedListeners = new CopyOnWriteArrayList<>();
    eventListeners = new CopyOnWriteArrayList<>();
    enrolledIds = new HashSet<>();
    trackMethod = null;
    tagMethod = null;
    settings = config.getContext();

    this.stateStore = stateStore;
    this.eventRecorder = eventRecorder;
    this.timeProvider = timeProvider;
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

    this.trackingEnabled = trackingEnabled;
    this.options = options;
    this.sendTestInfo = sendTestInfo;
    executor = new TaskQueue(AppContext.worker);
    loadReflectiveMethods();

    try {
      handler = new WorkerRequest(this)
              .withMethod(STRINGS[50], ExperimentManager2.class.getDeclaredMethod("adjustNesting", Integer.class))
              .attach(config.getTimer());
    } catch (NoSuchMethodException e) {
      Logger.k(TAG, STRINGS[48], e);
    }

    experimentSource.a(new ExperimentSourceListener(this));

    List sourceList = new ArrayList<>();
    sourceList.add(new NoopTracker());
    sourceList.add(experimentSource.f());
    sourceList.add(tracker);

    experimentEngine = new SyncManager(stateStore, cloudStorage, localStorage, sourceList, this,
                                       options, featureFlags, clientKey, applicationKey, config,
                                       experimentSource.a());
    dispatcher.a(this);
    experimentEngine.addListener(new ConfigChangeListener(this));

    MetaMetaData currentConfig = stateStore.getConfig();
    if (currentConfig != null) {
      enabledIds = new HashSet<>(currentConfig.getIds());
      Logger.i(TAG, STRINGS[49] + enabledIds.toString());
    } else {
      enabledIds = new HashSet<>();
    }

    maybeSendInstallEvent();
    refreshExperiments(initUserAttributes, initDefaultAttributes);
  }

  private synchronized void refreshExperiments(
          Map<String, Object> userAttributes,
          Map<String, Object> metaData) {
    refreshExperimentsWith(userAttributes, metaData, new RefreshRunnable(this));
  }

  private synchronized void refreshExperimentsWith(
          Map<String, Object> userAttributes,
          Map<String, Object> metaData,
          Runnable callback) {
    boolean updateRules = filterRules.a(EventNames.b, userAttributes)
            | filterRules.a(EventNames.g, metaData);

    Payload metricsData = metrics.a();
    experimentEngine.applyResult(
            metricsData,
            enabledIds,
            this.buildRequestContext(),
            new ApplyStateCallback(this, updateRules, metricsData, callback)
    );
  }
  
  synchronized void applyState(boolean updateRules, Payload metricsData) {
    Logger.j(TAG, STRINGS[6]);

    Configuration dbs = this.getSnapshot();

    if (dbs != null) {
      exposureTracker.a(dbs);
    }

    if (updateRules) {
      eventRecorder.sendWithIds(getActiveIds());
    }

    if (metricsData.b() > metrics.h() || eventRecorder.hasPending()) {
      dispatcher.d();
    }
  }

  synchronized void track(ActionMessage action,
                          String valueName,
                          String type,
                          boolean isNumeric) {
    if (disabled) {
      return;
    }

    experimentEngine.processEvent(
            action,
            valueName,
            type,
            isNumeric,
            metrics.a(),
            enabledIds,
            this.buildRequestContext()
    );
  }

  public synchronized void trackSimple(ActionMessage action,
                          String valueName,
                          String type) {
    if (disabled) {
      return;
    }

    experimentEngine.recordEvent(
            action,
            valueName,
            type,
            metrics.a(),
            enabledIds,
            this.buildRequestContext()
    );
  }
  void trackAsync(ActionMessage action,
                          String valueName,
                          String type,
                          boolean isNumeric) {
    executor.execute(new TrackAsyncRunnable(this, action, valueName, type, isNumeric));
  }

  public synchronized void trackEvent(ActionMessage action) {
    if(disabled) {
      return;
    }

    experimentEngine.beginSync(action);
  }

  public synchronized void flush() {
    if (disabled) {
      return;
    }

    experimentEngine.revertToLocal();
  }

  synchronized void syncState(boolean isNewExperiment, Payload metricsData) {
    enrolledIds.clear();

    if (isNewExperiment) {
      eventRecorder.sendBatchIds(-1, getActiveIds());
    } else {
      eventRecorder.sendBatchIds(getCurrentState().getTask().getVersion(), getActiveIds());
    }

    exposureTracker.a(getSnapshot());

    metrics.a(metricsData.getEntries(), metricsData.getItems());

    Map<String, Object> cacheSnapshot;
    try {
      cacheSnapshot = cache.a();
    } catch (RuntimeException unexpectedException) {
      Logger.c(TAG, STRINGS[7], unexpectedException);
      cacheSnapshot = new HashMap<>();
    }

    if (filterRules.a(EventNames.d, cacheSnapshot)) {
      eventRecorder.sendWithIds(getActiveIds());
    }

    dispatcher.a();
    scheduleSync();
    scheduleCleanup();
  }

  final synchronized void scheduleSync() {
    AppContext.worker.submit(new SendResultsRunnable(this));
  }

  final synchronized void scheduleCleanup() {
    AppContext.worker.submit(new DeferredInitRunnable(this));
  }

  final synchronized Context2 buildRequestContext() {
    int lastState = 0;
    if (getCurrentState() != null) {
      lastState = getCurrentState().getTask().getVersion();
    }

    return new Context2(cache,
                        getUserAttributes(),
                        getDefaultAttributes(),
                        getFeatureFlags(),
                        getAllMetadata(),
                        getTags(),
                        options.f(),
                        lastState);
  }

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

  public synchronized void persistIds() {
    if (disabled) {
      return;
    }

    MetaMetaData currentData = stateStore.getConfig();

    if (currentData == null) {
      Logger.h(TAG, STRINGS[5]);
      return;
    }

    MetaMetaData state = currentData.a(enabledIds);
    stateStore.setConfig(state);
  }

  public synchronized void persistRemoteIds() {
    if (disabled) {
      return;
    }

    MetaMetaData currentData = stateStore.getConfig();

    if (currentData == null) {
      Logger.h(TAG, STRINGS[57]);
      return;
    }

    MetaMetaData state = currentData.a(settings.a());
    stateStore.setConfig(state);
  }

  public synchronized Long getCurrentId() {
    MetaMetaData currentData = stateStore.getConfig();
    return currentData != null ?  currentData.a() : null;
  }

  private void adjustNesting(Integer test) {
    Logger.c(TAG, STRINGS[40] + test);

    if (!appConfig.getTimer().isWorkerThread()) {
      handler.a(STRINGS[39], test);
    } else {
      nestingDepth += test;
      Logger.c(TAG, STRINGS[41] + nestingDepth);
      if (nestingDepth != 0) {
        return;
      }

      synchronized (this) {
        experimentEngine.onRequestFinished();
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

    eventRecorder.sendRecords(eventList);
  }

  public void removeEvents(List<Attribute> eventList) {
    if (disabled) {
      return;
    }

    eventRecorder.onRecordsSent(eventList);
  }

  public StoredValue getExperiment(String name) {
    if (disabled) {
      return null;
    }

    StoredValue value = null;
    Long id = null;

    try {
      synchronized (this) {
        Configuration dbs = this.getSnapshot();

        if (dbs != null) {
          id = dbs.a().get(name);
          value = dbs.d().get(name);

          if (value == null) {
            value = dbs.b().get(name);

            if (value != null) {
              if (value instanceof TestExecutionRequest) {
                Logger.a(TAG, STRINGS[0] + Constants.formatKey(name) + STRINGS[1]);
              } else {
                Logger.a(TAG, STRINGS[3] + Constants.formatKey(name) + STRINGS[2]);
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
      listener.a(experimentId);
    }
  }

  private void notifyEventListeners(String name, EventCategory type, Map<String, Object> params) {
    for (ExperimentEventListener listener : eventListeners) {
      listener.a(name, type, params);
    }
  }

  private synchronized void notifyRun(Long id, boolean tracked) {
    Configuration dbs = this.getSnapshot();

    if (dbs == null) {
      return;
    }

    Task task = dbs.c().getTask();

    if (task instanceof ActionMessage) {
      Experiment experiment = ((ActionMessage)task).a(id);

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
      listener = this.runListener;
    }

    if (listener != null) {
      listener.onExperimentRun(experiment.k(), experiment.j(), isEvent);
    }
  }

  public synchronized void enroll(String experimentName) {
    if (disabled) {
      return;
    }

    Configuration dbs = this.getSnapshot();

    if (dbs == null) {
      return;
    }

    Long id = dbs.a().get(experimentName);

    if (id == null) {
      return;
    }

    if (dbs.d().containsKey(experimentName)) {
      boolean tracked = exposureTracker.a(id);
      notifyRun(id, tracked);

      if (enrolledIds.add(id)) {
        metrics.a(id);
        eventRecorder.sendParticipation(id);
        dispatcher.a();
      }
    }
  }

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
        metrics.a(id);

        if (this.getActiveIds().contains(id)) {
          FileEventLogger.logValue(STRINGS[53], id);
          eventRecorder.sendParticipation(id);

          boolean tracked = exposureTracker.a(id);
          notifyRun(id, tracked);
        }

        dispatcher.a();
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
      metrics.a(name, value);

      Map<String, Object> eventParameters = new HashMap<>();
      eventParameters.put(STRINGS[51], value);
      eventRecorder.sendCustom(name, EventCategory.m, eventParameters);
      notifyEventListeners(name, EventCategory.m, eventParameters);
      dispatcher.a();
    }
  }

  public void trackCount(String name) {
    if (disabled) {
      return;
    }

    synchronized (this) {
      metrics.a(name, 1.0);

      final Map<String, Object> var = new HashMap<>();//no value at all
      eventRecorder.sendCustom(name, EventCategory.m, var);
      notifyEventListeners(name, EventCategory.m, var);
      dispatcher.a();
    }
  }

  public void trackEventType(String name, EventCategory type, Map<String, Object> params) {
    if (disabled) {
      return;
    }

    if (name == null) {
      throw new NullPointerException(STRINGS[4]);
    }

    notifyEventListeners(name, type, params);

    synchronized (this) {
      if (type != EventCategory.j && type != EventCategory.n) {
        metrics.a(type.getV3Prefix() + buildEventName(name, type, params), 1.0);
      }

      eventRecorder.sendCustom(name, type, params);
      dispatcher.a();
    }
  }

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
      eventRecorder.sendEvent(name, params);
      dispatcher.a();
    }
  }

  public void trackEventOnce(String name) {
    if (disabled) {
      return;
    }

    final Map<String, Object> noParams = new HashMap<>();//no value at all
    notifyEventListeners(name, EventCategory.m, noParams);
    synchronized (this) {
      metrics.a(name, 1.0);
      eventRecorder.sendCustom(name, EventCategory.m, noParams);
      dispatcher.a();
    }
  }

  public void incrementValue(String valueName, double amount) {
    if (disabled) {
      return;
    }

    synchronized (this) {
      metrics.b(valueName, amount);

      Map<String, Object> eventParameters = new HashMap<>();
      eventParameters.put(STRINGS[24], amount);
      eventRecorder.sendCustom(valueName, EventCategory.m, eventParameters);
      notifyEventListeners(valueName, EventCategory.m, eventParameters);
      dispatcher.a();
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

    synchronized (this) {
      currentState = experimentEngine.getActiveSnapshot();

      if (currentState == null) {
        Logger.g(TAG, STRINGS[26]);
        return;
      }

      payloadToDrop = metrics.a();
      tags = filterRules.g();
      customTags = filterRules.f();
      startTimestamp = metrics.h();
      requestEvents = eventRecorder.takeQueued();
      urls = currentState.getTask().getResultUrls();

      if (urls == null || urls.size() == 0) {
        Logger.g(TAG, STRINGS[25]);
        return;
      }
    }

    connection = dispatcher.a(
        urls,
        currentState,
        payloadToDrop,
        tags,
        customTags,
        startTimestamp,
        requestEvents,
        getSnapshot()
    );

    if (connection != null) {
      this.metrics.a(payloadToDrop);
      this.eventRecorder.handleBatchResponse(requestEvents, connection);
    }
  }

  public synchronized void shutdown() {
    disabled = true;
    eventRecorder.stop();
    metrics.f();
    dispatcher.c();
  }

  public synchronized List<Rule> getExperimentList() {
    if (disabled) {
      return new ArrayList<>();
    }

    Configuration staticData = experimentEngine.getSnapshot();

    if (staticData == null) {
      return new ArrayList<>();
    }

    return staticData.e();
  }

  public synchronized MetaMetaData getCurrentState() {
    return experimentEngine.getActiveSnapshot();
  }
  
  public synchronized void setUserAttribute(String key, Object value) {
    setAttributeForRule(EventNames.b, key, value);
  }
  
  public synchronized void setAttributeForRule(EventNames eventName, String key, Object value) {
    onRulesChanged(eventName, new SingleEntryMap(this, key, value));
  }
  
  public synchronized void onRulesChanged(EventNames ruleName, Map<String, Object> metaData) {
    if (disabled) {
      return;
    }

    if (filterRules.a(ruleName, metaData)) {
      MetaMetaData currentState = experimentEngine.getActiveSnapshot();
      if (currentState != null && currentState.getTask() instanceof ActionMessage) {
        refreshExperimentsWith(Collections.EMPTY_MAP, Collections.EMPTY_MAP, new FlushRunnable(this));
      }
    }
  }

  public synchronized void onRuleChanged(EventNames ruleName) {
    if (disabled) {
      return;
    }

    filterRules.a(ruleName);

    MetaMetaData state = experimentEngine.getActiveSnapshot();

    if (state != null && state.getTask() instanceof ActionMessage) {
      refreshExperimentsWith(Collections.EMPTY_MAP, Collections.EMPTY_MAP, new RestartRunnable(this));
    }
  }

  private synchronized void maybeSendInstallEvent() {
    if (ConfigLoader.a(context, appConfig) != null) {
      appConfig.getReporter().record(ApptimizeEvent.z);
    }
  }

  private synchronized void loadReflectiveMethods() {
    try {
      Class<?> utility = Class.forName(STRINGS[46]);
      trackMethod = utility.getDeclaredMethod(STRINGS[45], String.class, Map.class);
      tagMethod = utility.getDeclaredMethod(STRINGS[44], String.class, String[].class);
      Logger.i(TAG, STRINGS[42]);
    } catch (ClassNotFoundException e) {
      Logger.i(TAG, STRINGS[47]);
    } catch (NoSuchMethodException e) {
      Logger.e(TAG, STRINGS[43]);
    }
  }

  public synchronized void pushToSdk(Experiment experiment) {
    if (trackMethod == null || tagMethod == null || !sendTestInfo) return;

    try {
      String eventName = STRINGS[38];
      String experimentName = experiment.k();
      String variantName = experiment.j();
      Map<String, String> map = new HashMap<>();
      map.put(STRINGS[33], experiment.k());
      map.put(STRINGS[37], experiment.j());
      map.put(STRINGS[35], experimentName + "" + variantName);
      trackMethod.invoke(null, eventName, map);

      final Map<String, ApptimizeTestInfo> entries = getTestInfo();

      ArrayList<String> values2 = new ArrayList<>();
      for (String key : entries.keySet()) {
        ApptimizeTestInfo test = entries.get(key);
        if (test.userHasParticipated()) {
          values2.add(test.getTestName() + "" + test.getEnrolledVariantName());
        }
      }
      String[] strVal = new String[]{};
      strVal = values2.toArray(strVal);
      tagMethod.invoke(null, eventName, strVal);
    } catch (IllegalAccessException e) {
      Logger.e(TAG, STRINGS[36]);
    } catch (InvocationTargetException e) {
      Logger.e(TAG, STRINGS[34]);
    }
  }

  public synchronized Map<String, ApptimizeTestInfo> getTestInfo() {
    final Map<String, ApptimizeTestInfo> data = new HashMap<>();
    MetaMetaData currentState = getCurrentState();

    if (currentState == null) return Collections.unmodifiableMap(data);

    Task task = currentState.getTask();

    if (!(task instanceof ActionMessage)) return Collections.unmodifiableMap(data);

    ActionMessage actions = (ActionMessage)task;
    Map<Long, Long> startDates = exposureTracker.a();

    for (Long activeId : getActiveIds()) {
      Experiment experiment = actions.a(activeId);

      if (experiment == null) {
        Logger.e(TAG, STRINGS[31] + activeId + STRINGS[32]);
        continue;
      }

      Date startDate = null;

      if (startDates.containsKey(activeId)) {
        startDate = new Date(startDates.get(activeId));
      }

      Date endDate = null;

      if (experiment.i() != null) {
        endDate = new Date(experiment.i());
      }

      ApptimizeTestInfo info = new ApptimizeTestInfo(
              experiment.k(),
              experiment.e(),
              experiment.j(),
              activeId,
              endDate,
              startDate,
              exposureTracker.b(activeId)
      );

      data.put(experiment.k(), info);
    }

    return Collections.unmodifiableMap(data);
  }

  public synchronized Map<Long, Map<String, Object>> getEnrolledMetadata() {
    final HashMap<Long, Map<String, Object>> data = new HashMap<>();
    MetaMetaData currentState = getCurrentState();

    if (currentState == null) return Collections.unmodifiableMap(data);

    Task task = currentState.getTask();
    if (!(task instanceof ActionMessage)) return Collections.unmodifiableMap(data);

    ActionMessage actions = (ActionMessage)task;

    for (Experiment experiment : actions.i()) {
      Map<String, Object> current = new HashMap<String, Object>();
      current.put(STRINGS[27], experiment.g());
      current.put(STRINGS[30], experiment.j());
      current.put(STRINGS[29], experiment.e());
      current.put(STRINGS[28], experiment.k());
      data.put(experiment.g(), Collections.unmodifiableMap(current));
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
    return experimentEngine.getFeatureIds();
  }

  public synchronized Store getCache() {
    return cache;
  }

  public synchronized Configuration getSnapshot() {
    return experimentEngine.getSnapshot();
  }

  public synchronized Map<String,Object> getUserAttributes() {
    return Collections.unmodifiableMap(filterRules.f());
  }

  public synchronized Map<String,Object> getDefaultAttributes() {
    return filterRules.a();
  }

  public synchronized Map<String,Object> getAttributes(AttributeScope scope) {
    return filterRules.lookup(scope);
  }

  public synchronized Map<String,Object> getRuleAttributes(EventNames eventName) {
    return filterRules.b(eventName);
  }

  public synchronized Map<String, Boolean> getFeatureFlags() {
    return Collections.unmodifiableMap(featureFlags.a());
  }

  public synchronized Map<String, Set<String>> getTags() {
    return Collections.unmodifiableMap(experimentSource.g());
  }

  public synchronized List<Map<String, Object>> getAllMetadata() {
    return Collections.unmodifiableList(timeProvider.a());
  }
}
