package com.apptimize;

import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@code EventSyncer} assigns sequence numbers and timestamps to event operations
 * and queues them for sending.
 */
public class EventSyncer {
	private static final String[] strings;
	private static final String TAG = EventSyncer.class.getSimpleName();
	private static final long bootTimeOffset = System.currentTimeMillis()
			- SystemClock.elapsedRealtime();

	private final EventDispatcher batchQueue;
	private final AttributeStore attributeStore;
	private final RecentEvents recentEvents;
	private final Storage dbProvider;
	private final TaskQueue executor;

	final Config config;

	/**
	 * Set when the last dispatched operation was of type 14; while set, record lists
	 * passed to {@code sendRecords} are dropped.
	 */
	private boolean resetPending = false;

	/**
	 * Set once <code>stop()</code> has been called.
	 */
	private volatile boolean stopped = false;

	PendingRequest pending;

	/**
	 * Number of events currently queued.
	 */
	private int eventCount;

	/*
	 * Released by signalReady(); replaced on every restart().
	 */
	CountDownLatch readyLatch = new CountDownLatch(1);

	/**
	 * Sequence number of the most recently queued event, incremented by 1
	 * for every event.
	 */
	private long sequence;

	/**
	 * Sequence number at construction time.
	 */
	private long baseSequence;

	/**
	 * The timestamp assigned to the most recent event, measured as UTC millisecond epoch time.
	 */
	private long latestEventTime;

	/**
	 * Metadata of the most recently processed event.
	 */
	private Map<String, Object> metadata;

	public EventSyncer(Storage dbProvider, AttributeStore attributeStore, RecentEvents recentEvents,
								 Registry registry, Config config, EventDispatcher batchQueue,
								 TaskQueue executor) {
		this.dbProvider = dbProvider;
		this.attributeStore = attributeStore;
		this.recentEvents = recentEvents;
		sequence = 0;
		latestEventTime = 0;
		eventCount = 0;
		this.config = config;
		this.batchQueue = batchQueue;
		this.executor = executor;

		try {
			pending = new WorkerRequest(this).withMethod(strings[18],
					EventSyncer.class.getDeclaredMethod("handleRequest", Operation.class, SendMode.class))
					.attach(config.getTimer());
		} catch (NoSuchMethodException e) {
			Logger.error(TAG, strings[17], e);
		}

		DataSource source = dbProvider.database().beginRead();

		try {
			JSONObject header = source.latestEvent();
			int queued = source.count();
			source.markSuccessful();
			if (header != null) {
				sequence = RuntimeFlags.readSequence(header);
				latestEventTime = RuntimeFlags.readTimestamp(header);
				metadata = Collections.unmodifiableMap(new HashMap<String, Object>(
						RuntimeFlags.readMetadata(header)));
				eventCount = queued;
			}
		} catch (JSONException e) {
			Logger.error(TAG, strings[19], e);
		} finally {
			source.end();
		}

		baseSequence = sequence;

		registry.register(this);
	}

	/**
	 * Stops processing further operations and shuts down the dispatcher.
	 */
	public synchronized void stop() {
		stopped = true;
		batchQueue.shutdown();
	}

	public void restart() {
		readyLatch = new CountDownLatch(1);
		executor.execute(new AwaitReadyTask(this));
	}

	/**
	 * Releases the ready latch.
	 */
	public void signalReady() {
		readyLatch.countDown();
	}

	/**
	 * Processes a dispatched operation: assigns its sequence number and hands the
	 * resulting event to the dispatcher.
	 */
	private synchronized void handleRequest(Operation<?, ?> operation, SendMode mode) {
		if (stopped) {
			return;
		}

		config.getTimer().assertCurrentThread();
		assignSequence(operation);
		RuntimeFlags persistable = operation.build();
		int eventType = persistable.getType();

		// If sequence numbers are not contiguous log the event to health events
		if (sequence < persistable.sequence) {
			Map<String, Object> requestParams = new HashMap<String, Object>();
			requestParams.put(strings[24], strings[28]);
			requestParams.put(strings[21], baseSequence);
			requestParams.put(strings[23], sequence);
			requestParams.put(strings[26], eventCount);
			requestParams.put(strings[25], persistable.sequence);

			config.getReporter().report(ApptimizeEvent.SEQUENCE_MISMATCH, requestParams);
			Logger.warn(TAG, strings[27] + requestParams);
		}
		if (eventCount == 1000) {
			if (eventType != 12) {
				persistable = buildDroppedEvent(eventCount);
			}
		} else if (eventCount > 1000) {
			Logger.notice(TAG, strings[20]);
			return;
		}
		// Log a change of the metadata
		checkMetadataChange(persistable);
		batchQueue.add(persistable);
		try {
			recentEvents.save(persistable.getPayload());
		} catch (JSONException e) {
			Logger.failure(TAG, strings[22], e);
		}
		eventCount++;
		metadata = persistable.getMetadata();
		if (mode == SendMode.FLUSH) {
			batchQueue.flush();
		}
	}

	protected synchronized void dispatch(Operation<?, ?> operation, SendMode mode) {
		resetPending = operation.build().getType() == 14;
		CryptoUtils.verifySerializable(operation);
		executor.execute(new DispatchTask(this, operation, mode));
	}

	/*
	 * Logs when an event's metadata differs from the last known metadata.
	 */
	private synchronized void checkMetadataChange(RuntimeFlags persistable) {
		config.getTimer().assertCurrentThread();
		if ((metadata != null) && (!MapUtils.areEqual(persistable.getMetadata(), metadata))
						&& (!persistable.getName().equals(strings[29]))
						&& (persistable.sequence != 1)) {
			Logger.info(TAG, strings[30]);
		}
	}

	/**
	 * @param name     The event title
	 * @param category The category of the event
	 * @param metadata Any additional information to include
	 */
	protected synchronized void sendCustom(String name, EventCategory category,
																				 Map<String, Object> metadata) {
		Operation<?, ?> operation = CustomEventBuilder.create().setName(name).setCategory(category)
				.setMetadata(metadata);
		queue(operation, SendMode.FLUSH);
	}

	/**
	 * @param name     The event title
	 * @param metadata Any additional information to include
	 */
	protected synchronized void sendEvent(String name, Map<String, Object> metadata) {
		Operation<?, ?> operation = EventBuilder.create().setName(name).setMetadata(metadata);
		queue(operation, SendMode.QUEUE);
	}

	protected synchronized void sendParticipation(long id) {
		Operation<?, ?> operation = ParticipationBuilder.create().setId(id);
		queue(operation, SendMode.FLUSH);
	}

	/**
	 * Queues a flush operation.
	 */
	protected synchronized void flushNow() {
		Operation<?, ?> operation = FlushBuilder.create();
		queue(operation, SendMode.QUEUE);
	}

	/**
	 * Queues a sync operation and flushes the dispatcher.
	 */
	protected synchronized void sendAll() {
		Operation<?, ?> operation = SyncBuilder.create();
		queue(operation, SendMode.FLUSH);
	}

	/**
	 * Queues an operation carrying a code and a set of ids.
	 */
	protected synchronized void sendBatchIds(int responseCode, Set<Long> changedUserIds) {
		Operation<?, ?> operation = BatchIdBuilder.create().setCode(responseCode).setIds(changedUserIds);
		queue(operation, SendMode.FLUSH);
	}

	/**
	 * Dispatches a record when the clock has moved backwards.
	 */
	private synchronized void emitRollover(long currentTime, long uptime) {
		if (stopped) {
			return;
		}
		ClockRolloverBuilder builder = ClockRolloverBuilder.create();
		long previousTime = latestEventTime + 1;
		builder.setTimestamp(currentTime);
		latestEventTime = currentTime;
		builder.setUptime(uptime);
		builder.setBootTimeOffset(bootTimeOffset);
		attachInfo(builder);
		builder.setPreviousTime(previousTime).setCurrentTime(currentTime);
		dispatch(builder, SendMode.QUEUE);
	}

	/**
	 * Builds a stamped and sequenced event carrying the given queue count.
	 */
	private synchronized RuntimeFlags buildDroppedEvent(int count) {
		config.getTimer().assertCurrentThread();
		DroppedEventsBuilder builder = DroppedEventsBuilder.create();
		stampNow(builder);
		assignSequence(builder);
		return builder.setCount(count).build();
	}

	/**
	 * Builds the event describing a sent batch from the sequence numbers of its first
	 * and last events and the time read from a response header.
	 */
	private synchronized RuntimeFlags processHeaders(final List<JSONObject> events,
			HttpURLConnection connection) {
		config.getTimer().assertCurrentThread();

		long firstSequence = -1;
		long lastSequence = -1;

		// Get the sequence numbers of the first and last events in the batch
		try {
			firstSequence = RuntimeFlags.readSequence(events.get(0));
		} catch (JSONException e) {
			Logger.error(TAG, strings[4], e);
		}

		try {
			lastSequence = RuntimeFlags.readSequence(events.get(events.size() - 1));
		} catch (JSONException e) {
			Logger.error(TAG, strings[6], e);
		}

		// Parse the time from the response header.
		long date = -1;
		String dateString = connection.getHeaderField(strings[12]);

		if (dateString != null) {
			try {
				SimpleDateFormat format = new SimpleDateFormat(strings[1]);
				Date javaDate = format.parse(dateString);
				date = javaDate.getTime();
			} catch (ParseException e) {
				Logger.warnWithCause(TAG, strings[0] + dateString, e);
				if (RuntimeFlags.level != 0) {
					Logger.debug(TAG, strings[8]);
				}
			}
		} else {
			Logger.debug(TAG, strings[8]);
		}
		ResponseBuilder builder = ResponseBuilder.create();
		stampNow(builder);
		assignSequence(builder);

		RuntimeFlags persistable = builder.setServerTime(date).setFirstSequence(firstSequence)
				.setLastSequence(lastSequence).build();

		if (lastSequence >= persistable.sequence) {
			Map<String, Object> msg = new HashMap<String, Object>();
			msg.put(strings[11], strings[9]);
			msg.put(strings[10], baseSequence);
			msg.put(strings[7], sequence);
			msg.put(strings[2], eventCount);
			msg.put(strings[3], persistable.sequence);

			config.getReporter().report(ApptimizeEvent.SEQUENCE_MISMATCH, msg);
			Logger.warn(TAG, strings[5] + msg);
		}
		return persistable;
	}

	/**
	 * Adds a bunch of event IDs to an IdsOperation event.
	 *
	 * @param ids IDs of the events to add.
	 */
	protected synchronized void sendWithIds(Set<Long> ids) {
		Operation<?, ?> operation = IdsBuilder.create().setIds(ids)
				.setInfo(attributeStore.lookup(AllAttributes.getInstance()));
		queue(operation, SendMode.FLUSH);
	}

	/**
	 * Queues the given records unless a reset is pending.
	 */
	protected synchronized void sendRecords(List<Attribute> records) {
		if (resetPending) {
			Logger.verbose(TAG, strings[16]);
			if (RuntimeFlags.level == 0) {
				return;
			}
		}
		Operation<?, ?> operation = RecordsBuilder.create().setRecords(records);
		queue(operation, SendMode.QUEUE);
	}

	/**
	 * Does nothing.
	 */
	protected synchronized void onRecordsSent(List<Attribute> toSend) {
	}

	/**
	 * Stamps the operation with the current time and dispatches it.
	 */
	protected synchronized void queue(Operation<?, ?> operation, SendMode mode) {
		if (stopped) {
			return;
		}
		stampNow(operation);
		dispatch(operation, mode);
	}

	/**
	 * Same as queue, but stamps the operation with its own time values.
	 */
	protected synchronized void queueTimed(Operation<?, ?> operation, SendMode mode) {
		if (stopped) {
			return;
		}
		stamp(operation, operation.getTimestamp(), operation.getUptime());
		dispatch(operation, mode);
	}

	/**
	 * Attach time and info fields to the event.
	 */
	private synchronized void stampNow(Operation<?, ?> operation) {
		stamp(operation, System.currentTimeMillis(), SystemClock.elapsedRealtime());
	}

	/**
	 * Attach arbitrary time and info fields to the event.
	 */
	private synchronized void stamp(Operation<?, ?> operation, long currentTime, long uptime) {
		stampTime(operation, currentTime, uptime);
		attachInfo(operation);
	}

	/**
	 * Assigns a strictly increasing timestamp to an event.
	 */
	private synchronized void stampTime(Operation<?, ?> operation, long currentTime, long uptime) {
		// A clock that went back by a minute or more gets a rollover record first
		if (currentTime <= (latestEventTime - 60000L)) {
			emitRollover(currentTime, uptime);
		}
		operation.setOriginalTime(currentTime);
		if (currentTime > latestEventTime) {
			operation.setTimestamp(currentTime);
			latestEventTime = currentTime;
			if (RuntimeFlags.level != 0) {
				operation.setTimestamp(latestEventTime + 1);
				++latestEventTime;
			}
		} else {
			operation.setTimestamp(latestEventTime + 1);
			++latestEventTime;
		}
		operation.setUptime(uptime);
		operation.setBootTimeOffset(bootTimeOffset);
	}

	private synchronized void attachInfo(Operation<?, ?> operation) {
		operation.setInfo(attributeStore.lookup(AllAttributes.getInstance()));
	}

	/**
	 * Sets the sequence number of an event. This number is greater than the sequence
	 * numbers of all other queued events.
	 */
	private synchronized void assignSequence(Operation<?, ?> operation) {
		operation.setSequence(sequence + 1);
		++sequence;
	}

	/**
	 * Flushes the dispatcher and reads all stored events.
	 *
	 * @return the collection of stored events.
	 */
	protected synchronized List<JSONObject> takeQueued() {
		List<JSONObject> events;
		config.getTimer().assertCurrentThread();

		batchQueue.flush();
		DataSource store = dbProvider.database().beginRead();
		events = new ArrayList<JSONObject>();
		try {
			events = store.getAll();
			store.markSuccessful();
		} finally {
			store.end();
		}

		return events;
	}

	/**
	 * Checks if we have any pending events that have not yet been sent to the server
	 *
	 * @return true if the events queue has pending events
	 */
	protected synchronized boolean hasPending() {
		if (config.getTimer().isWorkerThread()) {
			return pendingCount() != 0;
		}
		return false;
	}

	/**
	 * Returns the number of stored events plus those held by the dispatcher.
	 */
	protected synchronized int pendingCount() {
		config.getTimer().assertCurrentThread();
		int queued = 0;
		DataSource source = dbProvider.database().beginRead();
		try {
			queued = source.count();
			source.markSuccessful();
		} finally {
			source.end();
		}
		return queued + batchQueue.size();
	}

	/**
	 * Processes a batch of events once it has been sent.
	 */
	protected synchronized void handleBatchResponse(final List<JSONObject> events,
																									HttpURLConnection connection) {
		int level = RuntimeFlags.level;
		config.getTimer().assertCurrentThread();

		RuntimeFlags persistable = processHeaders(events, connection);

		boolean queueDirty = false;
		Batch store = dbProvider.database().beginWrite();
		try {
			store.remove(events);
			int queued = store.remaining() + batchQueue.size();

			if (queued + events.size() != eventCount) {
				Logger.trace(TAG, strings[14] + queued + strings[15] + events.size() +
								strings[13] + eventCount);
			}

			if (queued == 1000) {
				persistable = buildDroppedEvent(queued);
			} else if (queued > 1000) {
				persistable = null;
			}

			if (persistable != null) {
				checkMetadataChange(persistable);
				batchQueue.add(persistable);
				metadata = persistable.getMetadata();
			}

			batchQueue.writeTo(store);

			store.commit();
			queueDirty = true;
		} finally {
			store.close();
			if (queueDirty) {
				batchQueue.notifyChanged();
			}
			eventCount = pendingCount();
		}
		if (Logger.counter != 0) {
			level++;
			RuntimeFlags.level = level;
		}
	}

	static {
		String[] decoded = new String[31];
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				""
		};
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			int position = 0;
			while (position < chars.length) {
				int mask;
				switch (position % 5) {
					case 0: mask = 55; break;
					case 1: mask = 96; break;
					case 2: mask = 71; break;
					case 3: mask = 103; break;
					default: mask = 58; break;
				}
				chars[position] = (char) (chars[position] ^ mask);
				position++;
			}
			decoded[index] = new String(chars).intern();
		}
		strings = decoded;
	}
}
