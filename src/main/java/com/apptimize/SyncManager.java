/*
 * Keeps an experiment configuration in step between a local fetcher and a remote fetcher built on
 * the channel store, switching activeState between them. Incoming action messages pass through
 * recordEvent or processEvent and reach processSnapshot. There, visitor chains work out variant
 * values, trigger values, a key index and rules. The result becomes snapshot, is sent over the
 * channel with an Adler-32 checksum of its feature ids and keys, and is posted to the callback
 * timer. The channel reaches restoreSnapshot, requestReload and handleResponse by reflection, and
 * most state access is synchronized on the instance.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

public class SyncManager implements Scheduler {
    /**
     * Set to the simple class name only at the end of the static block, after the string table is
     * filled.
     */
    static final String TAG;
    /**
     * Log messages and channel method names, read by fixed index; the static block fills all 18
     * slots before TAG is set.
     */
    private static final String[] strings;
    /**
     * Always points at either localState or remoteState; identity comparison with localState is
     * how isLocalActive tells the two apart.
     */
    ConfigFetcher activeState;
    private final String appId;
    private Channel channel;
    /**
     * Copy-on-write list, so an add made during an iteration does not disturb that iteration,
     * which sees the array as it was when it began.
     */
    List<ResultHandler> callbacks = new CopyOnWriteArrayList<>();
    private final Config config;
    private final String installId;
    private final ConfigFetcher localState;
    private final List<Tracker> observers;
    private final ConfigFetcher remoteState;
    private final ExperimentEngine experimentManager;
    /**
     * Counts onRequestFinished calls while the remote state is active; beginSync resets it to 0,
     * the first call refetches and the second reverts to local.
     */
    private int retryCount = 0;
    /**
     * Last built configuration; null until saveSnapshot, restoreSnapshot or applyResult sets it, a
     * case that getChecksum and getFeatureIds handle with empty sets.
     */
    private Configuration snapshot;
    private SessionInfo sessionInfo;
    private final Settings settings;
    private final ClientStore clientStore;
    private Storage deviceStore;

    // Decodes the string table character by character.
    static {
        // Slots are filled in order: step starts at -1, so the default branch stores slot 0; each
        // numbered step stores at index and moves on, and step 16 stores slot 17, publishes the
        // table and sets TAG.
        String[] decoded = new String[18];
        int index = 0;
        String encoded = "";
        int step = -1;
        decode:
        while (true) {
            char[] chars = encoded.toCharArray();
            int ready = 1;
            int position = 0;
            int length = chars.length;
            if (length == 1) {
                ready = 0;
            }
            while (true) {
                if (ready == 0) {
                    do {
                        char c = chars[position];
                        char key;
                        // The key for each character depends on its position modulo 5, so the same
                        // five-key cycle repeats along the string.
                        switch (position % 5) {
                            case 0:
                                key = 'L';
                                break;
                            case 1:
                                key = '3';
                                break;
                            case 2:
                                key = 25;
                                break;
                            case 3:
                                key = 'N';
                                break;
                            default:
                                key = '.';
                                break;
                        }
                        chars[position] = (char) (key ^ c);
                        position++;
                    } while (length == 0);
                    ready = 1;
                } else if (length <= position) {
                    // Reached once position has passed every character; the interned result is
                    // stored in the current slot and the outer loop starts on the next entry.
                    String value = new String(chars).intern();
                    switch (step) {
                        case 0:
                            decoded[index] = value;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue decode;
                        case 1:
                            decoded[index] = value;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue decode;
                        case 2:
                            decoded[index] = value;
                            index = 4;
                            encoded = "";
                            step = 3;
                            continue decode;
                        case 3:
                            decoded[index] = value;
                            index = 5;
                            encoded = "";
                            step = 4;
                            continue decode;
                        case 4:
                            decoded[index] = value;
                            index = 6;
                            encoded = "";
                            step = 5;
                            continue decode;
                        case 5:
                            decoded[index] = value;
                            index = 7;
                            encoded = "";
                            step = 6;
                            continue decode;
                        case 6:
                            decoded[index] = value;
                            index = 8;
                            encoded = "";
                            step = 7;
                            continue decode;
                        case 7:
                            decoded[index] = value;
                            index = 9;
                            encoded = "";
                            step = 8;
                            continue decode;
                        case 8:
                            decoded[index] = value;
                            index = 10;
                            encoded = "";
                            step = 9;
                            continue decode;
                        case 9:
                            decoded[index] = value;
                            index = 11;
                            encoded = "";
                            step = 10;
                            continue decode;
                        case 10:
                            decoded[index] = value;
                            index = 12;
                            encoded = "";
                            step = 11;
                            continue decode;
                        case 11:
                            decoded[index] = value;
                            index = 13;
                            encoded = "";
                            step = 12;
                            continue decode;
                        case 12:
                            decoded[index] = value;
                            index = 14;
                            encoded = "";
                            step = 13;
                            continue decode;
                        case 13:
                            decoded[index] = value;
                            index = 15;
                            encoded = "";
                            step = 14;
                            continue decode;
                        case 14:
                            decoded[index] = value;
                            index = 16;
                            encoded = "";
                            step = 15;
                            continue decode;
                        case 15:
                            decoded[index] = value;
                            index = 17;
                            encoded = "";
                            step = 16;
                            continue decode;
                        case 16:
                            decoded[index] = value;
                            strings = decoded;
                            TAG = SyncManager.class.getSimpleName();
                            break decode;
                        default:
                            decoded[index] = value;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue decode;
                    }
                } else {
                    ready = 0;
                }
            }
        }
    }

    /**
     * activeState starts as localState; the remote fetcher is built over channelStore and takes
     * over right away only if it already holds a config.
     */
    public SyncManager(ConfigFetcher localState, Storage deviceStore, Storage channelStore, List<Tracker> trackers, ExperimentEngine experimentManager, Settings settings, ClientStore clientStore, String appId, String installId, Config config, SessionInfo sessionInfo) {
        this.activeState = localState;
        this.localState = localState;
        this.deviceStore = deviceStore;
        this.observers = trackers;
        this.experimentManager = experimentManager;
        this.settings = settings;
        this.clientStore = clientStore;
        this.appId = appId;
        this.installId = installId;
        this.config = config;
        this.sessionInfo = sessionInfo;
        SdkLog.debug(TAG, strings[13]);
        this.remoteState = new ConfigFetcher(channelStore, config, true);
        if (this.remoteState.getConfig() != null) {
            this.activeState = this.remoteState;
            // Because the remote state already has a config, it becomes the active one and is
            // asked to fetch again.
            this.remoteState.fetchConfig();
        }
        try {
            // Exposes these methods to the channel by reflection.
            this.channel = new ChannelBuilder(this)
                    .register(strings[14], SyncManager.class.getDeclaredMethod("restoreSnapshot", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class))
                    .register(strings[12], SyncManager.class.getDeclaredMethod("requestReload"))
                    .register(strings[11], SyncManager.class.getDeclaredMethod("handleResponse", Map.class))
                    .build(config.getConnection());
        } catch (NoSuchMethodException e) {
            // A missing method is only logged as a warning; construction still completes, and
            // channel is left without a value.
            SdkLog.warn(TAG, strings[15], e);
        }
    }

    /**
     * Turns each StoredValue into its JSON form and then into a plain map under the same key; an
     * empty input gives an empty map, and a JSONException from toJson propagates to the caller.
     */
    private static Map<String, Map<Object, Object>> serializeStates(Map<String, StoredValue> map) throws JSONException {
        HashMap result = new HashMap<>();
        Iterator<Map.Entry<String, StoredValue>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, StoredValue> next = it.next();
            result.put(next.getKey(), JsonMapParser.toMap(next.getValue().toJson()));
            if (RuntimeFlags.mode != 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Reverse of serializeStates: each plain map becomes JSON and is parsed with the config, then
     * cast to StoredValue.
     */
    private Map<String, StoredValue> deserializeStates(Map<String, Map<Object, Object>> map) throws JSONException {
        HashMap result = new HashMap<>();
        Iterator<Map.Entry<String, Map<Object, Object>>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Map<Object, Object>> next = it.next();
            try {
                result.put(next.getKey(), (StoredValue) Constants.parse(JsonMapParser.fromMap(next.getValue()), this.config));
                if (RuntimeFlags.mode != 0) {
                    break;
                }
            } catch (ClassCastException e) {
                // A parsed value that is not a StoredValue is reported as a JSONException with the
                // same message, so callers handle a single exception type.
                throw new JSONException(e.getMessage());
            }
        }
        return result;
    }

    /**
     * Called over the channel. Every argument is parsed before the assignment, so if parsing
     * throws, the previous snapshot stays in place; the error is logged and reported as
     * CONFIG_ERROR.
     */
    private synchronized void restoreSnapshot(Map<Object, Object> metaData, Map<String, Map<Object, Object>> variantValues, Map<String, Map<Object, Object>> triggerValues, Map<String, Long> keyIndex, Set<Long> ids, Set<String> keys, List<Object> rules) {
        try {
            this.snapshot = new Configuration(MetaMetaData.parse(JsonMapParser.fromMap(metaData), this.config), deserializeStates(variantValues), deserializeStates(triggerValues), keyIndex, ids, keys, Rule.parseList(JsonMapParser.fromList(rules)));
        } catch (JSONException e) {
            SdkLog.error(TAG, strings[9], e);
            this.config.getReporter().report(ApptimizeEvent.CONFIG_ERROR, e);
        } catch (InvalidConditionException e) {
            SdkLog.error(TAG, strings[8], e);
            this.config.getReporter().report(ApptimizeEvent.CONFIG_ERROR, e);
        }
    }

    /**
     * Stores the new configuration before invoking the channel, because getChecksum reads
     * this.snapshot and must reflect the new feature ids and keys; a serialization failure leaves
     * the local snapshot updated but sends nothing.
     */
    private synchronized void saveSnapshot(MetaMetaData metaData, Map<String, StoredValue> variantValues, Map<String, StoredValue> triggerValues, Map<String, Long> keyIndex, Set<Long> ids, Set<String> keys, List<Rule> rules) {
        this.snapshot = new Configuration(metaData, variantValues, triggerValues, keyIndex, ids, keys, rules);
        try {
            this.channel.invoke(strings[1], getChecksum(), JsonMapParser.toMap(metaData.toJson()), serializeStates(variantValues), serializeStates(triggerValues), keyIndex, ids, keys, JsonMapParser.toList(Rule.toJson(rules)));
        } catch (JSONException e) {
            SdkLog.error(TAG, strings[2], e);
            this.config.getReporter().report(ApptimizeEvent.CONFIG_ERROR, e);
        }
    }

    /**
     * Posts the payload to listeners on the CALLBACKS timer, then tells the channel the current
     * checksum; the post only queues a ResultNotifier and does not run it here.
     */
    private synchronized void publishResult(Payload payload) {
        this.config.getTimer().post(AppContext.CALLBACKS, new ResultNotifier(this, payload));
        this.channel.invoke(strings[0], getChecksum());
    }

    /**
     * Runs on the channel's request; the reload itself happens later in a ReloadTask posted on the
     * CALLBACKS timer.
     */
    private synchronized void requestReload() {
        this.config.getTimer().post(AppContext.CALLBACKS, new ReloadTask(this));
    }

    /**
     * Feeds the checksum of the feature ids and then the checksum of the keys into one Adler-32;
     * the order matters, and with no snapshot both come from empty sets, so a value is still
     * returned.
     */
    @Override // com.apptimize.Scheduler
    public synchronized long getChecksum() {
        Adler32 adler32 = new Adler32();
        Set featureIds = new HashSet<>();
        Set keys = new HashSet<>();
        if (this.snapshot != null) {
            featureIds = this.snapshot.getFeatureIds();
            keys = this.snapshot.getKeys();
        }
        CryptoUtils.updateChecksum(adler32, CryptoUtils.computeChecksum(featureIds));
        CryptoUtils.updateChecksum(adler32, CryptoUtils.computeChecksum(keys));
        return adler32.getValue();
    }

    /**
     * The Scheduler lifecycle hooks do nothing here; syncing is driven by beginSync,
     * revertToLocal, onRequestFinished and the channel callbacks.
     */
    @Override // com.apptimize.Scheduler
    public void start() {
    }

    @Override // com.apptimize.Scheduler
    public void stop() {
    }

    @Override // com.apptimize.Scheduler
    public void reset() {
    }

    /**
     * Returns true when activeState is anything other than localState, that is, while the remote
     * state is active; recordEvent and onRequestFinished rely on this meaning.
     */
    final synchronized boolean isLocalActive() {
        return this.activeState != this.localState;
    }

    /**
     * Metadata of whichever fetcher is active; may be null when that fetcher holds no config.
     */
    public synchronized MetaMetaData getActiveSnapshot() {
        return this.activeState.getConfig();
    }

    /**
     * An empty set stands in when no snapshot exists yet.
     */
    public synchronized Set<Long> getFeatureIds() {
        return this.snapshot != null ? this.snapshot.getFeatureIds() : Collections.emptySet();
    }

    public synchronized Configuration getSnapshot() {
        return this.snapshot;
    }

    public synchronized void addListener(ResultHandler resultHandler) {
        this.callbacks.add(resultHandler);
    }

    /**
     * A null list counts as a match and an empty list returns true; a condition that evaluates to
     * null fails. For example, [true, null] gives false.
     */
    private static boolean allMatch(List<Condition> list, TargetingContext context) {
        if (list == null) {
            return true;
        }
        Iterator<Condition> it = list.iterator();
        do {
            if (!it.hasNext()) {
                return true;
            }
            Boolean evaluate = it.next().evaluate(context);
            if (evaluate == null || !evaluate.booleanValue()) {
                return false;
            }
        } while (RuntimeFlags.mode == 0);
        return true;
    }

    /**
     * Returns true on the first condition that evaluates to TRUE; an empty list gives false and
     * null results count as no match. Unlike allMatch, the list must not be null, since iterator()
     * is called on it directly.
     */
    private static boolean anyMatches(List<Condition> list, TargetingContext context) {
        Iterator<Condition> it = list.iterator();
        do {
            if (!it.hasNext()) {
                return false;
            }
            Boolean evaluate = it.next().evaluate(context);
            if (evaluate != null && evaluate.booleanValue()) {
                return true;
            }
        } while (RuntimeFlags.mode == 0);
        return false;
    }

    /**
     * The key collector holds the same IdFilter and ContextFilter instances that are queued on the
     * builder, so it sees their state as the message is walked; the collected keys are returned.
     */
    private static Set<String> collectKeys(ActionMessage message, Set<Long> ids, TargetingContext context) {
        KeyCollector keyCollector = new KeyCollector();
        IdFilter idFilter = new IdFilter(ids);
        keyCollector.idFilter = idFilter;
        ContextFilter contextFilter = new ContextFilter(context);
        keyCollector.contextFilter = contextFilter;
        OperationBuilder builder = new OperationBuilder(keyCollector);
        builder.addOperation(idFilter);
        builder.addOperation(contextFilter);
        message.accept(builder);
        return keyCollector.keys;
    }

    /**
     * Wires one visitor tree for variants. The guard comes first in the chain, then the variant
     * visitor and the collector. Five filter and tracking operations are queued on a builder
     * scoped to appId, and they share state through the fields set below.
     */
    private static void buildVariants(ActionMessage message, Map<Long, VariantInfo> payloadVariants, Map<Long, VariantInfo> appliedVariants, Map<String, StoredValue> variantValues, Set<Long> variantIds, Map<String, Long> keyIndex, List<Rule> rules, ResultCollector collector, Set<Long> ids, TargetingContext context, String appId, Config config) {
        VariantVisitor variantVisitor = new VariantVisitor(payloadVariants, appliedVariants, variantIds, variantValues, keyIndex, rules, config);
        GuardVisitor guardVisitor = new GuardVisitor(null);
        CollectorVisitor collectorVisitor = new CollectorVisitor(collector);
        Chain chain = new Chain(guardVisitor, new Chain(variantVisitor, collectorVisitor));
        ContextFilter contextFilter = new ContextFilter(context);
        NodeTracker nodeTracker = new NodeTracker();
        EligibilityFilter eligibilityFilter = new EligibilityFilter();
        IdFilter idFilter = new IdFilter(ids);
        VisitCounter visitCounter = new VisitCounter();
        ScopedOperationBuilder builder = new ScopedOperationBuilder(appId, chain);
        builder.addOperation(contextFilter);
        builder.addOperation(idFilter);
        builder.addOperation(nodeTracker);
        builder.addOperation(eligibilityFilter);
        builder.addOperation(visitCounter);
        // These cross-references must all be set before message.accept, since the visitors read
        // each other's filters during the walk.
        eligibilityFilter.nodeTracker = nodeTracker;
        eligibilityFilter.contextFilter = contextFilter;
        eligibilityFilter.idFilter = idFilter;
        // The node tracker gets a back-reference to the builder that drives the walk.
        nodeTracker.builder = builder;
        guardVisitor.contextFilter = contextFilter;
        guardVisitor.idFilter = idFilter;
        guardVisitor.eligibilityFilter = eligibilityFilter;
        collectorVisitor.eligibilityFilter = eligibilityFilter;
        variantVisitor.visitCounter = visitCounter;
        variantVisitor.eligibilityFilter = eligibilityFilter;
        message.accept(builder);
    }

    /**
     * Trigger values, keys and rules are written into the caller's maps and list by the trigger
     * visitor, with the context filter and trigger tracker queued as operations during the walk.
     */
    private static void buildTriggers(ActionMessage message, Map<String, StoredValue> triggerValues, Map<String, Long> keyIndex, List<Rule> rules, TargetingContext context, Config config) {
        TriggerVisitor triggerVisitor = new TriggerVisitor(triggerValues, keyIndex, rules, config);
        TriggerTracker triggerTracker = new TriggerTracker();
        triggerVisitor.triggerTracker = triggerTracker;
        ContextFilter contextFilter = new ContextFilter(context);
        triggerVisitor.contextFilter = contextFilter;
        message.accept(new OperationBuilder(triggerVisitor).addOperation(contextFilter).addOperation(triggerTracker));
    }

    /**
     * A change is stale when there is no current metadata, the task versions differ, the current
     * task is not an ActionMessage, or the names or ids differ. For example, versions 3 and 3 with
     * equal names and ids give false.
     */
    private static boolean isStale(MetaMetaData current, MetaMetaData updated) {
        return current == null || updated.getTask().getVersion() != current.getTask().getVersion() || !(current.getTask() instanceof ActionMessage) || !updated.getName().equals(current.getName()) || !updated.getIds().equals(current.getIds());
    }

    /**
     * Skips the update only when the active version is strictly newer: active 5 against task 4
     * returns, while 5 against 5 is processed again. The task is cast to ActionMessage and must be
     * one.
     */
    synchronized void applyIfNewer(Task task, Payload payload, MetaMetaData metaData, Set<Long> ids, TargetingContext context) {
        MetaMetaData activeSnapshot = getActiveSnapshot();
        if (activeSnapshot != null && activeSnapshot.getTask().getVersion() > task.getVersion()) {
            return;
        }
        processSnapshot((ActionMessage) task, payload, metaData, ids, context);
    }

    synchronized void processSnapshot(ActionMessage message, Payload payload, MetaMetaData metaData, Set<Long> ids, TargetingContext context) {
        int mode = RuntimeFlags.mode;
        // Copies the payload items, so appending unapplied entries below does not change the
        // payload's own list.
        List items = new ArrayList<>(payload.getItems());
        Map entries = payload.getEntries();
        // The client store is updated first so that the context built next carries the new client
        // attributes, the session and the message version.
        this.clientStore.update(message.getClientAttributes(), message.getTargetingRules(), context);
        TargetingContext fullContext = context.withClientAttributes(this.clientStore.getAttributes()).withSession(this.sessionInfo.getSession()).withVersion(message.getVersion());
        HashMap variantValues = new HashMap<>();
        HashMap triggerValues = new HashMap<>();
        HashMap keyIndex = new HashMap<>();
        Map appliedVariants = new HashMap<>();
        HashSet variantIds = new HashSet<>();
        new HashSet<>();
        List rules = new ArrayList<>();
        ResultCollector collector = ResultCollector.create();
        // Records whether the message-level conditions failed; this only gates the all-conditions
        // branch of the conditional rules below.
        int conditionsFailed = 0;
        if (!allMatch(message.getConditions(), fullContext)) {
            conditionsFailed = 1;
        }
        // Triggers are built only when no ids were passed in.
        if (ids.isEmpty()) {
            buildTriggers(message, triggerValues, keyIndex, rules, fullContext, this.config);
        }
        Set keys = collectKeys(message, ids, fullContext);
        buildVariants(message, entries, appliedVariants, variantValues, variantIds, keyIndex, rules, collector, ids, fullContext, this.appId, this.config);
        // A rule is kept when any of its any-conditions holds, or when all of its all-conditions
        // hold and the message conditions passed. For example, if the message conditions failed,
        // only the any-conditions can add the rule.
        for (ConditionalRule rule : message.getConditionalRules()) {
            if (anyMatches(rule.getAnyConditions(), fullContext) || (allMatch(rule.getAllConditions(), fullContext) && conditionsFailed == 0)) {
                rules.add(rule.getRule());
            }
            if (mode != 0) {
                break;
            }
        }
        // Entries whose variant id was not applied during buildVariants are carried into the
        // published items.
        for (Map.Entry entry : (Set<Map.Entry>) entries.entrySet()) {
            Long key = (Long) entry.getKey();
            if (!appliedVariants.containsKey(key)) {
                items.add(entry.getValue());
            }
            if (mode != 0) {
                break;
            }
        }
        // Settings are updated before the snapshot is saved and published, so listeners run
        // against the new settings.
        this.settings.update(collector.getResult());
        saveSnapshot(metaData, variantValues, triggerValues, keyIndex, variantIds, keys, rules);
        publishResult(new Payload(appliedVariants, items, -1L));
        SdkLog.notice(TAG, strings[6] + keys);
        SdkLog.verbose(TAG, strings[7]);
    }

    /**
     * Wraps the runnable in a SafeTrackedRunnable; createTask below uses TrackedRunnable instead.
     */
    private static Runnable createSafeTask(Task task, ListSnapshot<Tracker> trackers, Runnable runnable) {
        return new SafeTrackedRunnable(trackers, runnable, task);
    }

    static Runnable createTask(Task task, ListSnapshot<Tracker> trackers, Runnable runnable) {
        return new TrackedRunnable(trackers, runnable, task);
    }

    /**
     * Runs the wrapped task immediately on the calling thread, with the observers passed through
     * ListSnapshot.of.
     */
    private void dispatchAsync(Task task, Runnable runnable) {
        createSafeTask(task, ListSnapshot.of(this.observers), runnable).run();
    }

    /**
     * Same as dispatchAsync but with the plain tracked wrapper; it also runs on the calling
     * thread.
     */
    private void dispatchSync(Task task, Runnable runnable) {
        createTask(task, ListSnapshot.of(this.observers), runnable).run();
    }

    /**
     * Acts only while the connection is active and the remote state is in use. On the first call
     * retryCount becomes 1 and the active state refetches; on the second it becomes 2 and the
     * manager reverts to local; later calls change nothing visible.
     */
    void onRequestFinished() {
        if (this.config.getConnection().isActive() && isLocalActive()) {
            this.retryCount++;
            if (this.retryCount == 2) {
                revertToLocal();
            } else if (this.retryCount == 1) {
                this.activeState.fetchConfig();
            }
        }
    }

    /**
     * Switches to the remote state under the lock and resets the retry count. The metadata is then
     * applied outside the lock, with an empty name, a null detail and force set to true, and the
     * message is sent with the current checksum.
     */
    public void beginSync(ActionMessage actionMessage) {
        synchronized (this) {
            this.retryCount = 0;
            SdkLog.debug(TAG, strings[4]);
            this.activeState = this.remoteState;
            this.activeState.fetchConfig();
            this.activeState.refreshIfNeeded();
        }
        this.experimentManager.applyMetaDataAsync(actionMessage, "", null, true);
        try {
            this.channel.invoke(strings[3], getChecksum(), JsonMapParser.toMap(actionMessage.toJson()));
        } catch (JSONException e) {
            SdkLog.error(TAG, strings[5], e);
            this.config.getReporter().report(ApptimizeEvent.CONFIG_ERROR, e);
        }
    }

    /**
     * Fetches on the state being left, switches to local and reads its config inside the lock.
     * Outside the lock, a local ActionMessage task is reapplied; when the config is null, task
     * stays null, so current is never dereferenced.
     */
    public void revertToLocal() {
        Task task = null;
        MetaMetaData current;
        synchronized (this) {
            this.activeState.fetchConfig();
            this.activeState = this.localState;
            current = this.activeState.getConfig();
            if (current != null) {
                task = current.getTask();
            }
        }
        if (task instanceof ActionMessage) {
            this.experimentManager.applyMetaDataAsync((ActionMessage) task, current.getName(), current.getDetail(), true);
        }
        // Tells the channel the checksum along with one null argument, passed as an explicit array
        // so the null becomes a single element.
        this.channel.invoke(strings[10], getChecksum(), new Object[]{null});
    }

    /**
     * A null map reverts to the local state; a map that fails to parse is logged and reported as
     * CONFIG_ERROR, and no sync starts.
     */
    public void handleResponse(Map<Object, Object> map) {
        if (map == null) {
            revertToLocal();
            if (RuntimeFlags.mode == 0) {
                return;
            }
        }
        ActionMessage actionMessage = null;
        try {
            actionMessage = ActionMessage.fromJson(JsonMapParser.fromMap(map), this.config);
        } catch (JSONException e) {
            SdkLog.error(TAG, strings[16], e);
            this.config.getReporter().report(ApptimizeEvent.CONFIG_ERROR, e);
        }
        if (actionMessage != null) {
            beginSync(actionMessage);
        }
    }

    /**
     * When not forced and the change is not stale, only the stored metadata is replaced with the
     * new timestamp. Otherwise the full apply runs through ApplyNewMetaDataTask with the message
     * version.
     */
    synchronized void processEvent(ActionMessage actionMessage, String name, String detail, boolean force, Payload payload, Set<Long> ids, TargetingContext context) {
        MetaMetaData current = this.activeState.getConfig();
        MetaMetaData metaData = new MetaMetaData(this.installId, name, detail, this.config.getTimer().now(), actionMessage, ids);
        if (!force && !isStale(current, metaData)) {
            this.activeState.setConfig(metaData);
            return;
        }
        int version = actionMessage.getVersion();
        dispatchAsync(actionMessage, new ApplyNewMetaDataTask(this, version, metaData, actionMessage, payload, ids, context));
    }

    /**
     * While the local state is active, the event goes through processEvent without force. While
     * remote is active, the metadata is only stored into localState, so the local config stays
     * current for a later revert.
     */
    public synchronized void recordEvent(ActionMessage actionMessage, String name, String detail, Payload payload, Set<Long> ids, TargetingContext context) {
        if (!isLocalActive()) {
            processEvent(actionMessage, name, detail, false, payload, ids, context);
            if (RuntimeFlags.mode == 0) {
                return;
            }
        }
        MetaMetaData metaData = new MetaMetaData(this.installId, name, detail, this.config.getTimer().now(), actionMessage, ids);
        this.localState.setConfig(metaData);
    }

    /**
     * With an ActionMessage task, the result is applied through ApplyIfNewerTask. With any other
     * task, the snapshot is reloaded from deviceStore and SnapshotReadyTask runs. With no active
     * config, the event is logged and the runnable runs directly on the caller's thread.
     */
    public synchronized void applyResult(Payload payload, Set<Long> ids, TargetingContext context, Runnable runnable) {
        int mode = RuntimeFlags.mode;
        MetaMetaData current = this.activeState.getConfig();
        if (current != null) {
            Task task = current.getTask();
            if (task instanceof ActionMessage) {
                dispatchSync(task, new ApplyIfNewerTask(this, task, payload, current, ids, context, runnable));
                if (mode == 0) {
                    return;
                }
            }
            this.snapshot = ConfigurationLoader.load(this.deviceStore.read(), this.config);
            dispatchSync(task, new SnapshotReadyTask(this, runnable));
            if (mode == 0) {
                return;
            }
        }
        SdkLog.info(TAG, strings[17]);
        runnable.run();
    }
}
