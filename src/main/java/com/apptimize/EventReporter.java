/*
 * Connects an experiment session to a realtime connection in both directions. Commands that arrive
 * on the connection are dispatched in handleCommand to the session, the store or an edit handler.
 * Events, tags, times, batches, keys and variables go out as JSON through the transport. Three
 * flags, stopped, enabled and suspended, decide whether the transport may connect; it starts
 * suspended and connects only after the session calls the listener registered in the constructor.
 * A sending flag decides whether tags and times go out at once or wait in a queue until a command
 * turns sending on and drains it.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventReporter implements ExperimentEventListener
{
    /**
     * Tag passed to every Logger call in this class.
     */
    static final String TAG = EventReporter.class.getSimpleName();
    public static int counter;

    /**
     * Decoded table that the class reads by fixed index, so entries must keep their positions; any
     * index used below refers to the same position in the encoded array.
     */
    private static final String[] strings;

    // Message strings are stored XOR-encoded and decoded once when the class loads.
    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        // Entries are decoded one for one and in order, so strings[n] always comes from
        // encoded[n].
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    /**
     * XORs each character with one of five keys picked by its position modulo 5, so the key
     * pattern repeats every five characters; for example, index 7 gives 7 % 5 = 2 and key 24.
     * Applying the same XOR again restores the input.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 59;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 119;
                    break;
                default:
                    key = 46;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal decoded texts share one instance.
        return new String(chars).intern();
    }

    final String apiKey;
    final String deviceId;
    final String sessionId;
    /**
     * The connection that commands arrive on and replies leave by; shutdown, connect, close and
     * send all go through it.
     */
    final RealtimeConnection transport;

    private final ExperimentEngine session;
    private final ExperimentsCoordinator store;

    Config config;

    /**
     * Holds messages from sendOrQueue while sending is off; it is created with a bound of 10.
     */
    private final BoundedQueue<JSONObject> queue = new BoundedQueue<>(10);
    /**
     * Read and written only through the synchronized accessors, because callbacks, command
     * handling and senders all touch it.
     */
    private boolean sending;
    /**
     * Starts true, so the transport stays down until ReadyListener clears it.
     */
    private boolean suspended = true;
    private boolean stopped;
    /**
     * While true the transport is kept shut down, and connectTransport refuses to connect.
     */
    private boolean enabled;

    EditCommandHandler handler;

    public EventReporter(
            String apiKey,
            String deviceId,
            String sessionId,
            RealtimeConnection transport,
            ExperimentEngine session,
            ExperimentsCoordinator store,
            Config config,
            boolean enabled)
    {
        this.apiKey = apiKey;
        this.deviceId = deviceId;
        this.sessionId = sessionId;
        this.transport = transport;
        this.session = session;
        this.store = store;
        this.config = config;
        this.enabled = enabled;
        // The registered callback clears suspended and so triggers the first connect; until then
        // every connect attempt returns early.
        session.attach(new ReadyListener());
    }

    
    public synchronized void requestFlush() {
        // The flag passed with the new link listener is true under the same condition
        // connectTransport uses to connect: not stopped, not enabled, not suspended.
        transport.setListener(new com.apptimize.DashboardLinkListener(this), (!stopped && !enabled && !suspended));
    }

    private synchronized void setSending(boolean sending) {
        this.sending = sending;
    }

    private synchronized boolean isSending() {
        return this.sending;
    }

    /**
     * The registered callback only sets sending; it does not drain the queue, so anything queued
     * earlier waits for the command branch that calls flushQueued.
     */
    public void attachTo(CallbackHost host) {
        host.register(new SendTask());
    }

    public void setHandler(EditCommandHandler handler) {
        this.handler = handler;
    }

    /**
     * Marks the reporter as sending.
     */
    private class SendTask implements ResultCallback {

        @Override
        public void onResult(ApptimizeJS apptimizeJS)
        {
            setSending(true);
        }

    }

    /**
     * Resumes the connection once the session reports back.
     */
    private class ReadyListener implements ResultCallback {

        @Override
        public void onResult(ApptimizeJS apptimizeJS)
        {
            setSuspended(false);
        }

    }

    /**
     * Flushes the session.
     */
    private class FlushTask implements ResultCallback {

        @Override
        public void onResult(ApptimizeJS result) {
            // The session field may be null here, so the revert is guarded.
            if (session != null) {
                session.revertToLocal();
            }
        }
    }

    /* suspends or resumes the connection. */
    synchronized void setSuspended(boolean suspended)
    {
        // Suspending always shuts the transport down, while resuming connects only if
        // connectTransport's checks pass. Unlike setEnabled, a repeated value is not skipped, so
        // each call repeats the shutdown or connect.
        this.suspended = suspended;
        if (this.suspended) {
            shutdownTransport();
        } else {
            connectTransport();
        }
    }

    /**
     * Shuts the transport down when set, reconnects when cleared.
     * @param enabled
     */
    public synchronized void setEnabled(boolean enabled)
    {
        // A call with the current value returns here, so no redundant shutdown or connect happens.
        if (this.enabled == enabled) {
            return;
        }

        this.enabled = enabled;
        if (this.enabled)
        {
            shutdownTransport();
        }
        else {
            connectTransport();
        }
    }

    /**
     * stop the Reporter from sending any more data:
     * set a flag, so it doesn't continue to process any more data,
     * and shut down the transport.
     */
    public synchronized void stop()
    {
        // The flag is set before shutdown so that a later setSuspended(false) or setEnabled(false)
        // cannot reconnect; nothing in this class clears it.
        stopped = true;
        shutdownTransport();
    }

    /**
     * shut down the transport.
     */
    private void shutdownTransport() {
        transport.shutdown();
    }

    /**
     * connect the transport unless stopped, enabled or suspended.
     */
    private synchronized void connectTransport() {
        if (stopped || enabled || suspended) {
            return;
        }

        transport.connect();
    }

    public void handleCommand(JSONObject msg, Config config)
    {
        // The command name picks one branch below by comparing it with fixed table entries.
        String command = msg.optString(strings[22]);
        if (command == null) {
            Logger.warn(TAG, strings[21]);
            transport.close();
            return;
        }
        // Reverts the session and, only if a handler is set, commits its edits.
        if (command.equals(strings[34])) {
            session.revertToLocal();
            if (handler != null) {
                handler.commit();
            }
        } else if (command.equals(strings[25])) {
            handleLog(msg);
        } else if (command.equals(strings[28])) {
            rejectCommand(msg);
        } else if (command.equals(strings[23])) {
            reset();
        } else if (command.equals(strings[38])) {
            // This command is accepted and ignored.
            return;
        } else if (command.equals(strings[44])) {
            store.reload();
        } else if (command.equals(strings[27])) {
            // Edit commands need a handler; without one they are logged at debug level and
            // dropped, and the connection stays open.
            if (handler == null) {
                Logger.debug(TAG, strings[48]);
                return;
            }
            handler.handleAdd(msg);
        }
        else if (command.equals(strings[30])) {
            if (handler == null) {
                Logger.debug(TAG, strings[35]);
                return;
            }
            handler.handleRemove(msg);
        }
        else if (command.equals(strings[42])) {
            if (handler == null) {
                Logger.debug(TAG, strings[39]);
                return;
            }
            handler.handleSelect(msg);
        }
        else if (command.equals(strings[15])) {
            if (handler == null) {
                Logger.debug(TAG, strings[20]);
                return;
            }
            handler.handleUpdate(msg);
        }
        else if (command.equals(strings[31])) {
            // Replace is the only edit command followed by a commit in the same branch.
            if (handler == null) {
                Logger.debug(TAG, strings[19]);
            } else {
                handler.handleReplace(msg);
                handler.commit();
            }

        } else  if (command.equals(strings[41])) {
            // Sending is turned on before the drain, so later sendOrQueue calls go out directly
            // and the queued messages follow through flushQueued.
            setSending(true);
            Sync.start();
            flushQueued();
        }
        else if (command.equals(strings[26])) {
            if (handler == null) {
                Logger.debug(TAG, strings[18]);
                return;
            }
            handler.handleReset(msg);
        }
        else if (command.equals(strings[16])) {
            try {
                // The payload is a nested object; a missing key or malformed content ends in one
                // of the catch blocks, which log it and leave the connection open.
                JSONObject readyRequest = msg.getJSONObject(strings[29]);
                ActionMessage message = ActionMessage.fromJson(readyRequest, config);
                session.applyDashboardMetaData(message);
                // Records are answered with conditions evaluated against a context built from the
                // session's current cache, user and default attributes, feature flags, recent
                // events and tags. Defaults.DEFAULT and -1 are passed as the last two arguments.
                sendBatch(message.getRecords(), new TargetingContext(
                    session.getCache(),
                    session.getUserAttributes(),
                    session.getDefaultAttributes(),
                    session.getFeatureFlags(),
                    session.getRecentEvents(),
                    session.getTags(),
                    Defaults.DEFAULT,
                    -1
                ));
                return;
            }
            catch (InvalidMessageException e) {
                Logger.severe(TAG, strings[45], e);
            }
            catch (JSONException e) {
                Logger.severe(TAG, strings[47], e);
            }

        }
        else if (command.equals(strings[37])) {

            sendKeys();
        }
        else if (command.equals(strings[46])) {

            // Code 8 stops the reporter for good and logs a notice; the environment name is
            // appended only when it differs from a fixed table entry. Any other code only closes
            // the connection, which leaves the reporter able to reconnect.
            if (msg.optInt(strings[17]) == 8) {
                stop();
                String devName = "";
                if (!strings[36].equals(transport.getEnvironmentName())) {
                    devName = strings[43] + transport.getEnvironmentName();
                }
                Logger.notice(TAG, strings[40] + devName + strings[24]);
                return;
            }

            Logger.info(TAG, strings[33] + msg);
            transport.close();
        }
        else {
            // Unrecognised commands are logged and close the connection.
            Logger.info(TAG, strings[32] + msg);
            transport.close();
        }
    }

    public boolean isReady() {
        // Readiness is taken straight from the transport's connection state, not from the sending
        // or suspended flags.
        return this.transport.isConnected();
    }

    /**
     * Wraps the message in an envelope and sends it.
     * @param msg
     */
    public void send(JSONObject msg)
    {
        // Each message sent this way is wrapped in an object holding a fixed type entry plus the
        // message under a second key. If a put fails, the error is logged and nothing is sent.
        JSONObject envelope = new JSONObject();

        try {
            envelope.put(strings[60], strings[61]);
            envelope.put(strings[59], msg);

            this.transport.send(envelope);
        }
        catch(JSONException e) {
            Logger.error(TAG, strings[62], e);
        }
    }

    /**
     * Sends the message while sending is on, otherwise queues it.
     * @param msg
     */
    public void sendOrQueue(JSONObject msg)
    {
        // While sending is off, messages wait in the queue; only the command branch that calls
        // flushQueued drains it.
        if (isSending()) {
            send(msg);
        } else {
            queue.add(msg);
        }
    }

    /**
     * dequeue and send
     */
    private void flushQueued()
    {
        // Drained messages go through send, so each gets the same envelope as a direct one.
        for (JSONObject message : queue.drain()) {
            send(message);
        }
    }

    /**
     * Logs the text carried by a log command.
     * @param msg
     */
    public void handleLog(JSONObject msg)
    {
        try {
            // A missing text field throws JSONException, which is caught below and logged as an
            // error.
            Logger.verbose(TAG, strings[8] + msg.getString(strings[9]));
        } catch (JSONException e) {
            Logger.error(TAG, strings[10], e);
        }
    }

    /**
     * Always rejects the command: it is logged as unsupported.
     * @param msg
     */
    private void rejectCommand(JSONObject msg)
    {
        // The message content is not inspected; only a fixed warning is logged.
        Logger.warn(TAG, strings[49]);
    }

    /**
     * Flushes the session.
     */
    private void reset()
    {
        session.revertToLocal();
    }

    /**
     * Sends an event with its category and attributes
     * @param name
     * @param category
     * @param attributes
     */
    public void trackEvent(String name, EventCategory category, Map<String, Object> attributes)
    {
        try {

            JSONObject root = new JSONObject();
            root.put(strings[68], strings[67]);
            root.put(strings[66], name);
            root.put(strings[63], category.getKey());
            // The attribute map is converted into a JSONObject, and the event goes out through
            // send whatever the sending flag is, unlike tags and times.
            JSONObject jsonAttributes = new JSONObject(attributes);
            root.put(strings[65], jsonAttributes);
            send(root);
        }
        catch(JSONException e) {
            Logger.warn(TAG, strings[64]);
        }
    }

    // the experiment engine's tracked events go to the link; the experiments it hands out are not sent
    @Override
    public void onExperiment(long experimentId)
    {
    }

    @Override
    public void onEvent(String name, EventCategory category, Map<String, Object> attributes)
    {
        // Each event the engine reports is forwarded to trackEvent with no filtering.
        trackEvent(name, category, attributes);
    }

    /**
     * Sends or queues a tag
     * @param name
     */
    public void sendTag(String name)
    {
        try {
            JSONObject root = new JSONObject();
            root.put(strings[12], strings[14]);
            root.put(strings[11], name);
            // Goes out at once only while sending is on; otherwise it waits in the queue.
            sendOrQueue(root);

        } catch (JSONException e) {
            Logger.warn(TAG, strings[13]);
        }
    }

    /**
     * Sends or queues a time
     * @param time
     */
    public void sendTime(long time)
    {
        try {
            JSONObject top = new JSONObject();
            top.put(strings[54], strings[50]);
            top.put(strings[53], time);
            sendOrQueue(top);

            // The file log line is written whether the time was sent or queued.
            FileEventLogger.logMessage(strings[51]);
        } catch (JSONException e) {
            Logger.warn(TAG, strings[52]);
        }
    }

    /**
     * One versioned record of a batch with its context.
     */
    class BatchItem extends JSONObject {
        final EventReporter reporter;
        final Long version;
        final ActionMessage.Test record;
        final TargetingContext storage;

        BatchItem(EventReporter reporter, Long version, ActionMessage.Test record, TargetingContext context) throws JSONException {
            this.reporter = reporter;
            this.version = version;
            this.record = record;
            this.storage = context;
            // Each item carries the record id, its version and the record's conditions evaluated
            // against the given context by Condition.toResultJsonArray.
            put("id", record.id);
            put(ActionMessage.VERSION, version);
            put(ActionMessage.CONDITIONS, Condition.toResultJsonArray(record.conditions, context));
        }
    }

    /**
     * Sends the records of a batch that carry a version
     * @param records
     */
    public void sendBatch(List<ActionMessage.Test> records, TargetingContext context)
    {
        try {
            // Create the root
            JSONObject rootNode = new JSONObject();
            rootNode.put(strings[5], strings[4]);
            // Container
            JSONArray container = new JSONArray();

            for(ActionMessage.Test record: records)
            {
                Long version = record.getVersion();
                // Records without a version are skipped; for example, versions 3, null and 5
                // produce an array of two items. An empty list still sends a root holding an empty
                // array.
                if (version == null) {
                    continue;
                }
                BatchItem item = new BatchItem(this, version, record, context);
                container.put(item);
            }

            rootNode.put(strings[6], container);
            send(rootNode);

        } catch (JSONException e) {
            Logger.warn(TAG, strings[7]);
        }
    }

    /**
     * Sends the keys of the session's attribute map.
     */
    public void sendKeys()
    {
        try {

            JSONObject rootNode = new JSONObject();
            rootNode.put(strings[56], strings[58]);

            JSONArray keys = new JSONArray();
            // Only the attribute keys are sent, not their values. The message goes straight to the
            // transport, without the send envelope and regardless of the sending flag.
            for (String key : session.getAttributes(AllAttributes.getInstance()).keySet()) {
                keys.put(key);
            }
            rootNode.put(strings[55], keys);

            this.transport.send(rootNode);
        } catch (JSONException e) {
            Logger.warn(TAG, strings[57]);
        }
    }

    /**
     * Sends all registered variables with their current values
     */
    public void sendVariables()
    {
        try {

            JSONObject rootNode = new JSONObject();
            rootNode.put(strings[1], strings[2]);

            JSONArray values = new JSONArray();
            Map<String, List<ApptimizeVar>> vars = VariableRegistry.getAll();

            // Variables from every registry list are flattened into one array, each entry being a
            // one-entry object from the variable's key to its current value.
            for (List<ApptimizeVar> list : vars.values() )
            {
                for(ApptimizeVar variable : list)
                {
                    String key = VariableAccessor.getKey(variable);
                    Object value = VariableAccessor.getValue(variable);

                    VariableItem item = new VariableItem(this, variable, key, value);
                    values.put(item);
                }
            }

            rootNode.put(strings[3], values);
            // Like sendKeys, this writes directly to the transport with no envelope and ignores
            // the sending flag.
            this.transport.send(rootNode);

        } catch (JSONException e) {
            Logger.warn(TAG, strings[0]);
        }
    }

    /**
     * A variable with its key and current value.
     */
    class VariableItem extends JSONObject {
        final ApptimizeVar variable;
        final String key;
        final Object value;
        final EventReporter reporter;

        VariableItem(EventReporter reporter, ApptimizeVar variable, String key, Object value) throws JSONException {
            this.reporter = reporter;
            this.variable = variable;
            this.key = key;
            this.value = value;
            // The JSON content is only key mapped to value; the other fields just keep references
            // alongside it.
            put(key, value);
        }
    }
}
