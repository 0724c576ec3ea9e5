/*
 * Tracks which remote connections subscribe to which topics for a provider session, answers their
 * subscribe, unsubscribe and resubscribe requests, and fans published ticks out to subscribers.
 * Decoded requests flow through the process methods, which update two mirror maps (topic id to
 * connections, connection to topic ids) under the write lock, send BER responses, and dispatch
 * topic status events to the local event queue. publishEvents holds the read lock while it caches
 * each non-recap tick and encodes it once per subscribed connection, then sends after unlocking.
 * Recaps are matched to requests by correlation id in a map under a separate monitor, and control
 * topics keep per-service topic lists that are announced to their subscribers.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.Name;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SubscriptionManager {
	private final static Name topicSubscribedName = Name.getName("TopicSubscribed");
	private final static Name topicUnsubscribedName = Name.getName("TopicUnsubscribed");
	private final static Name topicActivatedName = Name.getName("TopicActivated");
	private final static Name topicDeactivatedName = Name.getName("TopicDeactivated");
	private final static Name topicRecapName = Name.getName("TopicRecap");
	/**
	 * Field set for the extended header built in TickEventWriter, buildSchemaEvent and
	 * handleTopicCreated, so ticks, control-topic listings and topic announcements carry the same
	 * header layout.
	 */
	private final static int recapEventFlags = FrameHeaders.FieldFlag.E2_FIELD_SEQNO.value()
			| FrameHeaders.FieldFlag.E2_FIELD_PUBLISHER_ID.value() | FrameHeaders.FieldFlag.E2_FIELD_GROUP_ID.value()
			| FrameHeaders.FieldFlag.E2_FIELD_DATA_SOURCE_ID.value();

	private Logger logger;
	private SessionPlatform sender;
	private MessageListener eventQueue;
	private TopicRegistry topicRegistry;
	private DataCache requestDispatcher;
	private final TickBufferCache tickBufferCache;
	/**
	 * Per-service control-topic state, created lazily by getOrCreateControlTopicState under the
	 * write lock and never removed here.
	 */
	private HashMap<RequestMessage, ControlTopicState> controlTopicStates;
	/**
	 * Topic id to subscribed connections for ordinary topics only; a key exists only while its set
	 * is non-empty, because unsubscribeTopic removes the key when the last connection leaves, and
	 * handleTopicSubscription treats a missing key as "first subscriber".
	 */
	private HashMap<Long, HashSet<CompositeId>> topicConnections;
	/**
	 * Reverse index of topicConnections that also holds control topic ids; onConnectionDown walks
	 * it to unsubscribe everything a dropped connection held.
	 */
	private HashMap<CompositeId, HashSet<Long>> connectionTopics;
	/**
	 * Correlation id to outstanding recap, filled by requestRecap and drained by matchRecapEvents;
	 * guarded by recapLock, not by rwLock.
	 */
	private HashMap<CorrelationID, RecapRequest> pendingRecaps;
	/**
	 * Guards topicConnections, connectionTopics and controlTopicStates; publishing takes the read
	 * side, every map change takes the write side.
	 */
	private ReentrantReadWriteLock rwLock;
	private Object recapLock;

	/**
	 * Per service: the topics announced so far, the connections subscribed to the control topic,
	 * and the control topic itself, which stays null until a first control-topic subscription
	 * arrives.
	 */
	private class ControlTopicState {
		private HashSet<TopicImpl> topics = new HashSet<TopicImpl>();
		private HashSet<CompositeId> connections = new HashSet<CompositeId>();
		private TopicImpl controlTopic;
	}

	/**
	 * userRequested decides the event id of the recap tick in publishEvents: false (automatic
	 * recap) relabels it 10000, true keeps the published id.
	 */
	private class RecapRequest {
		private TopicImpl topic;
		private boolean userRequested;
		private CompositeId connection;

		private RecapRequest(TopicImpl topic, boolean userRequested, CompositeId handle) {
			this.topic = topic;
			this.userRequested = userRequested;
			this.connection = handle;
		}
	}

	public SubscriptionManager(SessionPlatform sender, MessageListener eventQueue, TopicRegistry topicRegistry,
			DataCache requestDispatcher, TickBufferCache tickBufferCache, int index) {
		// The index makes the logger name distinct per manager instance.
		this.logger = LoggerFactory.getLogger("blpapi.ProviderSession.SubscriberManager." + index);
		this.sender = sender;
		this.eventQueue = eventQueue;
		this.topicRegistry = topicRegistry;
		this.requestDispatcher = requestDispatcher;
		this.tickBufferCache = tickBufferCache;
		this.controlTopicStates = new HashMap<RequestMessage, ControlTopicState>();
		this.topicConnections = new HashMap<Long, HashSet<CompositeId>>();
		this.connectionTopics = new HashMap<CompositeId, HashSet<Long>>();
		this.pendingRecaps = new HashMap<CorrelationID, RecapRequest>();

		this.rwLock = new ReentrantReadWriteLock();
		this.recapLock = new Object();
	}

	protected Logger getLogger() {
		return logger;
	}

	/**
	 * Sends the success response first, then in one write-lock section announces a first
	 * subscriber, replays cached ticks and registers the connection; a recap is requested only
	 * after the lock is released and only when replay failed.
	 */
	private void handleTopicSubscription(TopicImpl topic, String topicString, CompositeId connection, int highestSequenceNumber,
			long requestId, boolean last) {
		assert topic != null;
		String topicName = topic.getTopicString();

		getLogger().log(Level.FINEST, "Handling topic subscription request on topic %1$s from Sequence Number %2$d over connection %3$s",
						new Object[] { topicName, highestSequenceNumber, connection });

		TopicSubscriptionResponse subResponse = new TopicSubscriptionResponse();
		TopicSubscriptionStatus topicStatus = new TopicSubscriptionStatus();
		Long topicId = topic.getTopicId();
		topicStatus.setSubscriptionId(topicId);
		topicStatus.setTopicId(topicId);
		topicStatus.setTopic(topicString);
		topicStatus.status().setCode(ResponseCode.SUCCESS);
		subResponse.topics().add(topicStatus);
		sendResponse(connection, subResponse, (short) 1209, requestId, last);

		boolean needRecap = false;
		Lock writeLock = rwLock.writeLock();
		writeLock.lock();
		try {

			// Must run before the connection is added below, since an existing key means another
			// connection already subscribed and no status events are due.
			if (!topicConnections.containsKey(topicId)) {
				ArrayList<EventImpl> statusEvents = new ArrayList<EventImpl>();
				// The topic id is attached only when the topic has subscribers; otherwise the
				// event carries null.
				statusEvents.add(EventFactoryRegistry.createTopicStatusEvent(getEventFactory(), topicSubscribedName,
						new CorrelationID(), topic.hasSubscribers() ? topicId : null, topicName));

				if (topic.hasSubscribers()) {
					topic.setActive(true);
					statusEvents.add(EventFactoryRegistry.createTopicStatusEvent(getEventFactory(), topicActivatedName,
							new CorrelationID(), topicId, topicName));
				}

				EventBase statusEvent = EventFactory.createBatchEvent(Event.EventType.TOPIC_STATUS, statusEvents);
				eventQueue.dispatch(statusEvent);
			}

			// Replay begins one past what the subscriber reports having seen, e.g. a reported 41
			// searches the cache from 42. Replay and registration share this write-lock section,
			// which excludes publishEvents (read lock) from encoding ticks for this topic in
			// between.
			needRecap = !replayTickBuffer(topic, highestSequenceNumber + 1, connection);

			getLogger().finest("Adding connection context " + connection + " for topic " + topicName);

			if (!connectionTopics.containsKey(connection)) {
				connectionTopics.put(connection, new HashSet<Long>());
			}

			connectionTopics.get(connection).add(topicId);

			if (!topicConnections.containsKey(topicId)) {
				topicConnections.put(topicId, new HashSet<CompositeId>());
			}

			topicConnections.get(topicId).add(connection);
		} finally {
			writeLock.unlock();
		}

		if (needRecap) {
			// Passes the subscriber's reported number to the topic before a recap is asked for,
			// since the cache could not bring it up to date.
			topic.swapSequenceNumber(highestSequenceNumber);
			if (topic.service().supportsRecap() && topic.hasSubscribers()) {
				requestRecap(topic, connection, false);
			}
		}
	}

	/**
	 * Decodes the BER payload; a decode failure is logged and the request dropped with no
	 * response. The header's encoded value becomes the request id echoed in every response.
	 */
	public void onSubscriptionRequest(ProtocolMessage header, ByteBuffer message, CompositeId connection) {
		SubscriptionRequest subrequest = new SubscriptionRequest();
		BerInput reader = new BerInput(message);
		try {
			SchemaEncodeHelper.encode(reader, subrequest);
		} catch (IOException e) {
			getLogger().log(Level.WARNING, "Subscription request decoding failed", e);
			return;
		}

		if (getLogger().isLoggable(Level.FINER)) {
			getLogger().log(Level.FINER, "%1$s --> SubscriptionRequest = %2$s", new Object[] { connection, MessageFormatter.formatMessage(subrequest) });
		}

		processSubscriptionRequest(subrequest, connection, header.getEncodedValue());
	}

	/**
	 * The topic and sequence-number lists are parallel; differing sizes drop the whole request
	 * without any response.
	 */
	private void processSubscriptionRequest(SubscriptionRequest request, CompositeId connection, long rid) {
		ArrayList<String> topics = request.topics();

		if (topics.size() != request.sequenceNumbers().size()) {
			getLogger().warning("Ignoring invalid subscription request.");
			return;
		}

		// lastRequest stays true for each topic except the final one, so sendResponse sets flags 1
		// on every response but the last; three topics give true, true, false.
		boolean lastRequest = true;
		for (int i = 0; i < topics.size(); i++) {

			if (i == topics.size() - 1) {
				lastRequest = false;
			}

			final int sequenceNumber = ((SequenceNumberElement) request.sequenceNumbers().get(i)).getValue();
			final String topicName = TopicNames.normalize(topics.get(i));

			String serviceName = TopicNames.getServiceName(topicName);

			// A topic naming a service not yet known is not subscribed now: a ServiceLookupRequest
			// is queued with an action that later runs subscribeTopic with copies of this
			// iteration's values.
			if (serviceName != null && requestDispatcher.getService(serviceName) == null) {
				ServiceLookupRequest slr = new ServiceLookupRequest(serviceName);
				final String rawTopic = topics.get(i);
				// The flag is copied because lastRequest changes on later iterations and the
				// anonymous class needs an effectively final value.
				final boolean lastRequestFinal = lastRequest;
				requestDispatcher.enqueue(new DataCache.PendingAction() {
					public void execute() {
						subscribeTopic(topicName, rawTopic, sequenceNumber, connection, rid, lastRequestFinal);
					}

					@Override
					public String toString() {
						return "Subscription Request for topic \"" + topicName + "\"";
					}
				}, slr, connection);
			} else {
				subscribeTopic(topicName, topics.get(i), sequenceNumber, connection, rid, lastRequest);
			}
		}
	}

	/**
	 * Resolves or creates the topic; a null result gets a SERVICE_NOT_FOUND response carrying only
	 * the raw topic string. Control topics ignore the sequence number.
	 */
	void subscribeTopic(String topicName, String topicStr, int highestSequenceNumber, CompositeId connection, long rid,
			boolean lastRequest) {
		TopicImpl topic = topicRegistry.getOrCreateTopic(topicName);

		if (topic == null) {
			getLogger().log(Level.INFO, "Error creating TopicImpl for topic: %1$s", topicName);
			TopicSubscriptionResponse errResponse = new TopicSubscriptionResponse();
			TopicSubscriptionStatus topicStatus = new TopicSubscriptionStatus();
			topicStatus.setTopic(topicStr);
			topicStatus.status().setCode(ResponseCode.SERVICE_NOT_FOUND);
			topicStatus.status().setDescription("Cannot find the corresponding registered service");
			errResponse.topics().add(topicStatus);
			sendResponse(connection, errResponse, (short) 1209, rid, lastRequest);
			return;
		}

		if (topic.isControlTopic()) {
			handleControlTopicSubscription(topic.service(), topic, topicName, topicStr, connection, rid, lastRequest);
		} else {
			handleTopicSubscription(topic, topicStr, connection, highestSequenceNumber, rid, lastRequest);
		}
	}

	/**
	 * Moves up to 1000 topics from the iterator into the list and returns the same iterator so the
	 * caller can continue; 2500 topics give chunks of 1000, 1000 and 500.
	 */
	private Iterator<TopicImpl> appendTopicNames(ArrayList<TopicIdElement> topicIds, Iterator<TopicImpl> iter) {
		Iterator<TopicImpl> localIter = iter;
		// at most 1000 topic names per message
		for (int curCount = 0; localIter.hasNext() && curCount < 1000; ++curCount) {
			TopicImpl topic = localIter.next();
			TopicIdElement topicIdElement = new TopicIdElement();
			String topicNameWithPrefix = TopicNames.withPrefix(topic.getTopicString());
			assert (topicNameWithPrefix != null);
			topicIdElement.setTopic(topicNameWithPrefix);
			topicIds.add(topicIdElement);
		}
		return localIter;
	}

	/**
	 * Holds the write lock for the whole exchange, sends included, so topics added by
	 * handleTopicCreated cannot change the set being listed. The subscription is recorded in
	 * connectionTopics only, not topicConnections.
	 */
	private void handleControlTopicSubscription(RequestMessage service, TopicImpl topic, String topicName, String topicString,
			CompositeId connection, long requestID, boolean lastRequest) {
		assert (service != null);
		assert (topic != null);

		getLogger().finest("Handling ControlTopic subscription request on topic " + topicName + " over connection " + connection);

		Lock writeLock = rwLock.writeLock();
		writeLock.lock();
		try {
			ControlTopicState controlTopicState = getOrCreateControlTopicState(service);
			// Overwritten on each subscription; handleTopicCreated reads it to address
			// announcements.
			controlTopicState.controlTopic = topic;
			Long topicId = topic.getTopicId();

			if (connectionTopics.containsKey(connection)) {
				connectionTopics.get(connection).add(topicId);
			} else {
				HashSet<Long> topicIds = new HashSet<Long>();
				topicIds.add(topicId);
				connectionTopics.put(connection, topicIds);
			}

			/* Send the response to subscription */

			TopicSubscriptionResponse resp = new TopicSubscriptionResponse();
			TopicSubscriptionStatus topicStatus = new TopicSubscriptionStatus();
			topicStatus.setSubscriptionId(topicId);
			topicStatus.setTopicId(topicId);
			topicStatus.setTopic(topicString);
			topicStatus.status().setCode(ResponseCode.SUCCESS);
			resp.topics().add(topicStatus);
			sendResponse(connection, resp, (short) 1209, requestID, lastRequest);

			ListElement topicListElement = new ListElement();
			Iterator<TopicImpl> iter = controlTopicState.topics.iterator();
			// The first chunk is built and sent even when the service has no topics yet, giving an
			// empty list.
			Iterator<TopicImpl> localIter = appendTopicNames(topicListElement.getItems(), iter);

			// Each chunk becomes an event with id 10002 that consumes one sequence number of the
			// control topic.
			MessageEncoder formatter = buildSchemaEvent(topicListElement, topic);
			if (formatter == null) {
				// A failed build or send returns here, before the connection joins the state's
				// connections, so it gets no later announcements; connectionTopics keeps the id.
				return;
			}
			if (!sendEventData(connection, (short) 1213, formatter)) {
				return;
			}

			{
				ListElement2 topicPortion = new ListElement2();

				while (localIter.hasNext()) {
					localIter = appendTopicNames(topicPortion.getItems(), localIter);
					formatter = buildSchemaEvent(topicPortion, topic);
					if (formatter == null) {
						return;
					}
					if (!sendEventData(connection, (short) 1213, formatter)) {
						return;
					}
					// The same element is reused for every later chunk, so it is cleared after
					// each send.
					topicPortion.reset();
				}
			}

			/* Register this connection as a subscriber of the control topic */
			boolean added = controlTopicState.connections.add(connection);
			// With assertions enabled, a second control-topic subscription from the same
			// connection fails this check; otherwise the set keeps one entry.
			assert (added);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Same decode pattern as onSubscriptionRequest: failures are logged and dropped without a
	 * response.
	 */
	public void onUnsubscribeRequest(ProtocolMessage header, ByteBuffer message, CompositeId connection) {
		UnsubscriptionRequest usrequest = new UnsubscriptionRequest();
		BerInput reader = new BerInput(message);

		try {
			SchemaEncodeHelper.encode(reader, usrequest);
		} catch (IOException e) {
			getLogger().log(Level.WARNING, "Unsubscribe request decoding failed.", e);
			return;
		}

		if (getLogger().isLoggable(Level.FINER)) {
			getLogger().finer(connection + " --> UnsubscriptionRequest = " + MessageFormatter.formatMessage(usrequest));
		}

		processUnsubscribeRequest(usrequest, connection, header.getEncodedValue());
	}

	/**
	 * Each topic id gets its own write-lock section and its response is sent after unlocking; the
	 * status is SUCCESS only when unsubscribeTopic returns 0. Responses use type 1211 and the same
	 * lastResponse flag pattern as subscriptions.
	 */
	private void processUnsubscribeRequest(UnsubscriptionRequest usrequest, CompositeId connection, long rid) {
		ArrayList<Long> topicIdList = usrequest.topicIds();
		boolean lastResponse = true;
		for (int i = 0; i < topicIdList.size(); i++) {
			int topicIndex = -1;

			if (i == topicIdList.size() - 1) {
				lastResponse = false;
			}

			Lock writeLock = rwLock.writeLock();
			writeLock.lock();
			try {
				long topicId = topicIdList.get(i);

				// An unknown connection ends the whole method, so the remaining ids get no
				// response; finally still releases the lock.
				if (!connectionTopics.containsKey(connection)) {
					getLogger().info("Received UnsubscriptionRequest for topic id = " + topicId + " from unknown connection " + connection);

					return;
				}

				// The id leaves the connection's set even if unsubscribeTopic then reports
				// failure.
				connectionTopics.get(connection).remove(topicId);
				topicIndex = unsubscribeTopic(connection, topicId);
			} finally {
				writeLock.unlock();
			}

			TopicUnsubscriptionResponse usResponse = new TopicUnsubscriptionResponse();
			TopicUnsubscriptionStatus topicStatus = new TopicUnsubscriptionStatus();
			topicStatus.setTopicId(topicIdList.get(i));
			topicStatus.status().setCode(topicIndex == 0 ? ResponseCode.SUCCESS : ResponseCode.FAILURE);
			usResponse.topics().add(topicStatus);
			sendResponse(connection, usResponse, (short) 1211, rid, lastResponse);
		}
	}

	/**
	 * Caller must hold the write lock. Returns 0 on success and -1 for an unknown topic, a
	 * connection that never subscribed, or a control topic with no state.
	 */
	private int unsubscribeTopic(CompositeId connection, long topicId) {
		assert (rwLock.isWriteLockedByCurrentThread());
		TopicImpl topic = topicRegistry.getTopic(topicId);

		if (topic == null) {
			getLogger().info(connection + " --> " + "Received UnsubscriptionRequest for unknown topic id = " + topicId);
			return -1;
		}

		String topicName = topic.getTopicString();
		getLogger().finest("Handling UnsubscriptionRequest on topic = " + topicName + ", topicId = " + topicId);

		if (!topic.isControlTopic()) {
			HashSet<CompositeId> connections = topicConnections.get(topicId);

			if (connections == null || !connections.remove(connection)) {
				getLogger().severe("Received UnsubscriptionRequest before SubscriptionRequest for topicId = " + topicId);
				return -1;
			}

			// When the last connection leaves, the key is removed and status events are dispatched
			// in the reverse order of subscription: deactivated (only if the topic has
			// subscribers) then unsubscribed.
			if (connections.size() == 0) {
				topicConnections.remove(topicId);
				ArrayList<EventImpl> statusEvents = new ArrayList<EventImpl>();

				if (topic.hasSubscribers()) {
					topic.setActive(false);
					statusEvents.add(EventFactoryRegistry.createTopicStatusEvent(getEventFactory(), topicDeactivatedName,
							new CorrelationID(), topicId, topicName));
				}

				statusEvents.add(EventFactoryRegistry.createTopicStatusEvent(getEventFactory(), topicUnsubscribedName,
						new CorrelationID(), topic.hasSubscribers() ? topicId : null, topicName));

				EventBase statusEvent = EventFactory.createBatchEvent(Event.EventType.TOPIC_STATUS, statusEvents);
				eventQueue.dispatch(statusEvent);
			}
		} else {
			ControlTopicState controlTopicState = controlTopicStates.get(topic.service());

			if (controlTopicState == null) {
				getLogger().info("Received UnsubscriptionRequest before SubscriptionRequest for control topic = " + topic.getTopicString());
				return -1;
			}

			// Control topics only drop the connection from the announcement list; removing an
			// absent connection is harmless.
			controlTopicState.connections.remove(connection);
		}

		return 0;
	}

	/**
	 * Same decode pattern as the other request handlers.
	 */
	public void onResubscribeRequest(ProtocolMessage header, ByteBuffer message, CompositeId connection) {
		ResubscriptionRequest rsRequest = new ResubscriptionRequest();
		BerInput reader = new BerInput(message);

		try {
			SchemaEncodeHelper.encode(reader, rsRequest);
		} catch (IOException e) {
			getLogger().log(Level.WARNING, "Resubscribe request decoding failed.", e);
			return;
		}

		if (getLogger().isLoggable(Level.FINER)) {
			getLogger().finer(connection + " --> ResubscriptionRequest = " + MessageFormatter.formatMessage(rsRequest));
		}

		processResubscribeRequest(rsRequest, connection, header.getEncodedValue());
	}

	/**
	 * Checks each topic id against the registry without taking rwLock and without changing any
	 * subscription map. Unknown and control topics get FAILURE; others get SUCCESS with the id
	 * echoed. Responses use type 1217.
	 */
	private void processResubscribeRequest(ResubscriptionRequest request, CompositeId connection, long rid) {
		String topicName;
		ArrayList<ResubscriptionTopic> resubListElement = request.topics();
		boolean lastResponse = true;
		for (int i = 0; i < resubListElement.size(); i++) {

			if (i == resubListElement.size() - 1) {
				lastResponse = false;
			}

			topicName = resubListElement.get(i).getTopic();
			long topicId = resubListElement.get(i).getTopicId();
			getLogger().finest("Handling ResubscriptionRequest on topic " + topicName + " with TopicId " + topicId);

			boolean errResponse = true;

			TopicResubscriptionResponse resp = new TopicResubscriptionResponse();
			TopicResubscriptionStatus topic = new TopicResubscriptionStatus();
			topic.setTopic(topicName);
			TopicImpl topicInstance = topicRegistry.getTopic(topicId);

			if (topicInstance == null) {
				getLogger().fine("Ignoring ResubscriptionRequest for unknown topicId = " + topicId);
			} else if (topicInstance.isControlTopic()) {
				getLogger().fine("Ignoring ResubscriptionRequest for control topic.");
			} else {
				errResponse = false;
				topic.setSubscriptionId(topicId);
				topic.setTopicId(topicId);
			}

			if (errResponse) {
				topic.status().setCode(ResponseCode.FAILURE);
			} else {
				topic.status().setCode(ResponseCode.SUCCESS);
			}

			resp.topics().add(topic);
			sendResponse(connection, resp, (short) 1217, rid, lastResponse);

			// topicInstance is non-null here because errResponse is false only in the branch where
			// the topic was found; this recap is user-requested, so its ticks keep their event id.
			if (!errResponse) {
				if (topicInstance.hasSubscribers() && topicInstance.service().supportsRecap()) {
					requestRecap(topicInstance, connection, true);
				}
			}
		}
	}

	/**
	 * One encoder per connection, created on first use, so all ticks for a connection in a batch
	 * go out in a single message.
	 */
	public MessageEncoder getOrCreateEventFormatter(HashMap<CompositeId, MessageEncoder> formatterMap, CompositeId connection)
			throws IOException {
		assert (formatterMap != null);
		assert (connection != null);
		MessageEncoder formatter = formatterMap.get(connection);

		if (formatter == null) {
			formatter = new MessageEncoder();
			formatterMap.put(connection, formatter);
		}

		return formatter;
	}

	/**
	 * Holds one tick's fields so the same tick can be appended to several encoders: the cache copy
	 * and one per subscribed connection.
	 */
	class TickEventWriter {
		private int topicIdHigh;
		private int topicIdLow;
		private int reserved;
		private int eventId;
		private FrameHeaders.ExtendedHeader tickSequence;
		private ElementImpl tickData;

		TickEventWriter(int topicIdHigh, int topicIdLow, int reserved, int publishEventId, int sequenceNumber, ElementImpl tickData) {
			this.topicIdHigh = topicIdHigh;
			this.topicIdLow = topicIdLow;
			this.reserved = reserved;
			this.eventId = publishEventId;
			// Each writer builds its own header, so the sequence number set here applies only to
			// this tick.
			this.tickSequence = new FrameHeaders.ExtendedHeader(recapEventFlags);
			this.tickSequence.setSeqNo(sequenceNumber);
			this.tickData = tickData;
		}

		void writeTo(MessageEncoder formatter) throws IOException {
			try {
				formatter.appendElement(topicIdHigh, topicIdLow, reserved, eventId, tickSequence, tickData);
			} catch (IOException e) {
				// Logs and rethrows so the caller decides whether to skip the tick.
				getLogger().log(Level.WARNING, "Error formatting publish event, SourceId: " + topicIdHigh + " EventId: " + eventId
						+ " SequenceNumber: " + tickSequence.getSeqNo());
				throw e;
			}
		}

		public void setEventId(int updatedEventId) {
			this.eventId = updatedEventId;
		}
	}

	/**
	 * matchRecapEvents may throw IllegalArgumentException before any lock is taken, in which case
	 * nothing from the batch is cached or sent. Encoding happens under the read lock and the cache
	 * monitor; sending happens after both are released.
	 */
	public void publishEvents(TopicMessageAppender publishBatch) {
		getLogger().log(Level.FINEST, "Received event for publish with num Messages = %1$d", publishBatch.getTopicDataList().size());
		ArrayList<RecapRequest> recapRequests = new ArrayList<RecapRequest>();

		if (publishBatch.hasRecapIndices()) {
			matchRecapEvents(recapRequests, publishBatch);
		}

		// Used both as the cached payload type and the wire type, so replayed frames go out with
		// the same type as live ones.
		int type = 1213;
		ArrayList<TickEvent.TopicDataEntry> ticks = publishBatch.getTopicDataList();
		TickBufferCache.TopicSeqList searchEntry = new TickBufferCache.TopicSeqList();
		HashMap<CompositeId, MessageEncoder> formatterMap = new HashMap<CompositeId, MessageEncoder>();

		Lock readLock = rwLock.readLock();
		readLock.lock();
		try {
			// Same monitor as replayTickBuffer, so cache additions and a replay never interleave.
			synchronized (tickBufferCache) {
				// Walks recapRequests in order, assuming the batch's recap indices list its
				// id-9999 ticks in batch order, as matchRecapEvents filled the list in index
				// order.
				int recapEventIndex = 0;

				for (TickEvent.TopicDataEntry tick : ticks) {
					TopicImpl topic = tick.getTopic();
					String uts = topic.getTopicString();
					long topicId = topic.getTopicId();
					int sequenceNumber;

					// Global numbering takes the tick's own number; otherwise the topic counter
					// advances by 1 for a tick without a correlation id and by 0 for one with it,
					// so correlated ticks consume no number.
					if (topic.getSequenceNumberType() == TopicImpl.SequenceNumberType.GLOBAL_SEQUENCE_NUMBER) {
						assert (tick.getSequenceNumber() != null);
						sequenceNumber = tick.getSequenceNumber();
					} else {
						sequenceNumber = topic.advanceSequenceNumber(tick.correlationID() == null ? 1 : 0);
					}

					int publishEventId = tick.getStatusCode();
					ElementImpl tickData = tick.getElementData();
					getLogger().finest(
							"Received Tick. Topic = " + uts + " Sequence number = " + sequenceNumber + " PublisheEventId = "
									+ publishEventId);

					// Splits the 64-bit id into two ints, e.g. 0x0000000500000007 becomes high 5
					// and low 7.
					TickEventWriter tickWriter = new TickEventWriter((int) (topicId >>> 32), (int) (topicId & 0x00000000FFFFFFFFL), 0,
							publishEventId, sequenceNumber, tickData);

					CompositeId recapConnection = null;
					// recap ticks go only to the connection that requested the recap
					if (publishEventId == 9999) {
						RecapRequest recapRequest = recapRequests.get(recapEventIndex++);
						recapConnection = recapRequest.connection;

						// Automatic recaps from subscription or topic creation go out with event
						// id 10000; resubscribe recaps keep 9999.
						if (!recapRequest.userRequested) {
							tickWriter.setEventId(10000);
						}

						try {
							MessageEncoder formatter = getOrCreateEventFormatter(formatterMap, recapConnection);
							tickWriter.writeTo(formatter);
						} catch (IOException e) {
							getLogger().log(Level.WARNING, "Error formatting recap event", e);
						}

						// Recap ticks are never written to the tick buffer cache.
						continue;
					}

					// One search entry is reused across ticks, so it is cleared first.
					searchEntry.reset();
					searchEntry.add(topicId, sequenceNumber);

					try {
						MessageEncoder cacheFormatter = new MessageEncoder();
						tickWriter.writeTo(cacheFormatter);
						int contextSize = cacheFormatter.size();
						ByteBuffer[] buffers = cacheFormatter.getBuffers();
						// Cached before checking for subscribers, so ticks on unsubscribed topics
						// stay available for a later replay.
						tickBufferCache.addPayload(searchEntry, type, contextSize, buffers);

						HashSet<CompositeId> connections = topicConnections.get(topicId);

						// A null set means no connection currently subscribes to this topic.
						if (connections == null) {
							getLogger().fine("Publishing data on unsubscribed topic uts = " + uts + " topicId = " + topicId);
							continue;
						}

						for (CompositeId co : connections) {
							tickWriter.writeTo(getOrCreateEventFormatter(formatterMap, co));
						}
					} catch (IOException e) {
						getLogger().log(Level.WARNING, "Error formatting non-recap event", e);
					}
				}
			}
		} finally {
			readLock.unlock();
		}

		// No encoder was created, so nothing is sent.
		if (formatterMap.size() == 0) {
			getLogger().finest("Received event with " + publishBatch.getTopicDataList().size() + " ticks. Sent 0 ticks on the wire.");
			return;
		}

		for (CompositeId co : formatterMap.keySet()) {
			MessageEncoder formatter = formatterMap.get(co);
			getLogger().fine(co + " <-- publishing " + formatter.getElementCount() + " events out of " + ticks.size());
			assert (formatter.getElementCount() > 0);
			// The send result is ignored; sendMessage has already logged any failure.
			sendEventData(co, (short) type, formatter);
		}
	}

	/**
	 * Restricted services just mark the topic active and report it, without control-topic
	 * bookkeeping. Otherwise the topic is activated when a connection already subscribes, added to
	 * the service's control state, and automatic recaps are requested; announcements go out after
	 * unlocking.
	 */
	public void handleTopicCreated(TopicImpl topic) {
		assert (topic != null);
		assert (topic.service() != null);
		boolean isTopicActive = false;

		RequestMessage service = topic.service();

		if (service.isRestricted()) {
			topic.setActive(true);

			EventImpl statusEvent = EventFactoryRegistry.createTopicStatusEvent(getEventFactory(), topicActivatedName,
					new CorrelationID(), topic.getTopicId(), topic.getTopicString());
			EventBase event = EventFactory.createSingleItemEvent(Event.EventType.TOPIC_STATUS, statusEvent);
			eventQueue.dispatch(event);
			return;
		}

		Lock writeLock = rwLock.writeLock();
		writeLock.lock();
		ControlTopicState controlTopicState;
		HashSet<CompositeId> connections;
		TopicImpl controlTopic;

		try {
			if (topicConnections.containsKey(topic.getTopicId())) {
				isTopicActive = true;
			}

			controlTopicState = getOrCreateControlTopicState(service);
			controlTopicState.topics.add(topic);
			// A snapshot, so the sends below iterate a set that later subscriptions cannot change.
			connections = new HashSet<CompositeId>(controlTopicState.connections);
			controlTopic = controlTopicState.controlTopic;

			topic.setActive(isTopicActive);

			EventImpl statusEvent = EventFactoryRegistry.createTopicStatusEvent(getEventFactory(),
					isTopicActive ? topicActivatedName : topicDeactivatedName, new CorrelationID(), topic.getTopicId(),
					topic.getTopicString());
			EventBase event = EventFactory.createSingleItemEvent(Event.EventType.TOPIC_STATUS, statusEvent);
			eventQueue.dispatch(event);

			// requestRecap takes only recapLock, so calling it while holding the write lock is
			// fine.
			if (isTopicActive && topic.service().supportsRecap()) {
				for (CompositeId connection : topicConnections.get(topic.getTopicId())) {
					requestRecap(topic, connection, false);
				}
			}
		} finally {
			writeLock.unlock();
		}

		// The control topic state was copied while the write lock was held.

		if (controlTopic == null || connections.size() == 0) {
			getLogger().finest("No active subscribers for control topic of topic  = " + topic.getTopicString());
			return;
		}

		getLogger().fine("Notifying topic availability to " + connections.size() + " platforms subscribed to "
				+ controlTopic.getTopicString());

		String topicNameWithPrefix = TopicNames.withPrefix(topic.getTopicString());
		assert (topicNameWithPrefix != null);

		ListElement2 topicListElement = new ListElement2();
		TopicIdElement topicIdElement = new TopicIdElement();
		topicIdElement.setTopic(topicNameWithPrefix);
		topicListElement.getItems().add(topicIdElement);

		try {
			MessageEncoder formatter = new MessageEncoder();
			FrameHeaders.ExtendedHeader header = new FrameHeaders.ExtendedHeader(recapEventFlags);
			// Each announcement consumes one control-topic sequence number, like the listing
			// chunks in buildSchemaEvent.
			header.setSeqNo(controlTopic.advanceSequenceNumber(1));
			long controlTopicId = controlTopic.getTopicId();
			formatter.appendComplexElement((int) (controlTopicId >>> 32), (int) (controlTopicId & 0x00000000FFFFFFFFL), 0,
					10002, header, topicListElement);
			// One header and buffer set serve every connection.
			sendToMany(connections, (short) 1213, formatter.getBuffers());
		} catch (IOException e) {
			getLogger().log(Level.WARNING, "Error in formatting TopicAvailable message", e);
		}
	}

	/**
	 * Registers the correlation id before dispatching the TopicRecap event, so a recap published
	 * in response can already find its entry in matchRecapEvents.
	 */
	private void requestRecap(TopicImpl topic, CompositeId connection, boolean userRequested) {
		CorrelationID correlationId = new CorrelationID();
		String uts = topic.getTopicString();
		getLogger().fine("Requesting user recap for topic = " + uts + " using cid = " + correlationId);
		RecapRequest recapRequest = new RecapRequest(topic, userRequested, connection);

		synchronized (recapLock) {
			pendingRecaps.put(correlationId, recapRequest);
		}

		ArrayList<EventImpl> statusEvents = new ArrayList<EventImpl>();
		statusEvents.add(EventFactoryRegistry.createTopicStatusEvent(getEventFactory(), topicRecapName, correlationId,
				topic.getTopicId(), uts));
		EventBase statusEvent = EventFactory.createBatchEvent(Event.EventType.TOPIC_STATUS, statusEvents);
		eventQueue.dispatch(statusEvent);
	}

	/**
	 * put replaces any existing set for this connection with an empty one.
	 */
	public void onConnectionUp(CompositeId connection) {
		assert (connection != null);
		getLogger().log(Level.FINE, "%1$s --> ConnectionUp", connection);

		Lock writeLock = rwLock.writeLock();
		writeLock.lock();

		try {
			connectionTopics.put(connection, new HashSet<Long>());
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Unsubscribes every topic the connection held, which can dispatch status events for topics it
	 * was the last subscriber of, then drops the connection. Iterating its set is fine because
	 * unsubscribeTopic never touches connectionTopics.
	 */
	public void onConnectionDown(CompositeId connection) {
		getLogger().log(Level.FINE, "%1$s --> ConnectionDown", connection);

		Lock writeLock = rwLock.writeLock();
		writeLock.lock();

		try {
			if (!connectionTopics.containsKey(connection)) {
				getLogger().log(Level.FINE, "No subscriptions found over connection %1$s", connection);
				return;
			}

			for (Long topicId : connectionTopics.get(connection)) {
				if (getLogger().isLoggable(Level.FINE)) {
					getLogger().log(Level.FINE, "%1$s --> generated Unsubscribe request for topic id = %2$d",
							new Object[] { connection, topicId });
				}

				unsubscribeTopic(connection, topicId);
			}

			connectionTopics.remove(connection);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Encodes the element as an event with id 10002 on the given topic, consuming one sequence
	 * number before encoding; returns null on failure so callers stop sending.
	 */
	private <MESSAGE extends Attributes2> MessageEncoder buildSchemaEvent(MESSAGE schemaEvent, TopicImpl topic) {
		Long topicId = topic.getTopicId();

		MessageEncoder formatter = null;
		try {
			formatter = new MessageEncoder();
			FrameHeaders.ExtendedHeader header = new FrameHeaders.ExtendedHeader(recapEventFlags);
			header.setSeqNo(topic.advanceSequenceNumber(1));
			formatter.appendComplexElement((int) (topicId >>> 32), (int) (topicId & 0x00000000FFFFFFFFL), 0, 10002,
					header, schemaEvent);
		} catch (IOException e) {
			getLogger().log(Level.SEVERE, "Error in add schema based event.", e);
			formatter = null;
		}

		return formatter;
	}

	/**
	 * BER-encodes the response and frames it with the payload byte count in the header's sequence
	 * number field. A requestId of 0 leaves the header's encoded value unset, and flags 1 is set
	 * when lastRequest is true. Encoding and send errors are logged, not propagated.
	 */
	private <RESPONSE extends Attributes2> void sendResponse(CompositeId connection, RESPONSE response, short messageType,
			long requestId, boolean lastRequest) {
		if (getLogger().isLoggable(Level.FINER)) {
			getLogger().info(connection + " <-- " + MessageFormatter.formatMessage(response));
		}

		ChunkedByteOutput bufWriter = new ChunkedByteOutput();
		try {
			BerEncodeHelper.encode(bufWriter, response);
		} catch (IOException e) {
			getLogger().log(Level.SEVERE, "Error encoding SubscriptionResponse");
			return;
		}

		int contextSize = bufWriter.size();
		ByteBuffer[] buffers = bufWriter.toBuffers();
		ProtocolMessage header = new ProtocolMessage();
		header.setMessageType(messageType);
		header.setType(EncodingType.BER);
		header.setSequenceNumber(contextSize);

		if (requestId != 0) {
			header.setEncodedValue(requestId);
		}

		if (lastRequest) {
			header.setFlags((short) 1);
		}

		try {
			sender.sendMessageOn(header, buffers, connection);
		} catch (IOException e) {
			getLogger().log(Level.SEVERE, "Error sending SubscriptionResponse", e);
		}
	}

	/**
	 * Returns true after sending cached frames to the connection; false when no entry exists or,
	 * for recap-capable services, when the cache starts after the requested number, which makes
	 * the caller request a recap. E.g. requesting 42 with the earliest cached 45: false with recap
	 * support, replay from 45 without it.
	 */
	private boolean replayTickBuffer(TopicImpl topic, int highestSequenceNumber, final CompositeId connection) {
		synchronized (tickBufferCache) {
			final TickBufferCache.FindResult tickInfo = tickBufferCache.find2(topic.getTopicId(), highestSequenceNumber, null);
			TickBufferCache.Payload firstTick = tickInfo.getPayload();

			if (firstTick == null || tickInfo.getTopicSeqNo() == null) {
				getLogger().fine(
						"Failed to find requested cache info for topic: " + topic.getTopicString() + " seqNo: " + highestSequenceNumber
								+ " ctx: " + connection);
				return false;
			}

			int seqNoStart = tickInfo.getTopicSeqNo();
			if (seqNoStart > highestSequenceNumber && topic.service().supportsRecap()) {
				getLogger().fine(
						"Found tickbuffercache entry sequence number: " + seqNoStart + " is higher than requested sequence: "
								+ highestSequenceNumber);
				return false;
			}

			getLogger().finest(
					"Starting tick buffer cache replay from sequence number: " + firstTick.getSeqNo()
							+ " requested sequence: " + highestSequenceNumber + " found topic sequence number: " + seqNoStart);

			tickBufferCache.iterateMatching(topic.getTopicId(), highestSequenceNumber, new TickBufferCache.PayloadVisitor() {
				public boolean visit(int type, int frameSize, ByteBuffer[] frame) {
					for (ByteBuffer b : frame) {
						// Cached buffers are resent to many connections, so positions are reset
						// before each send.
						b.rewind();
					}

					return sendBuffers(connection, (short) type, frame);
				}
			});

			return true;
		}
	}

	/**
	 * Event data uses STRUCT encoding, unlike the BER-encoded responses from sendResponse.
	 */
	private ProtocolMessage createMessageHeader(short messageType, int contextSize) {
		ProtocolMessage header = new ProtocolMessage();
		header.setMessageType(messageType);
		header.setType(EncodingType.STRUCT);
		header.setSequenceNumber(contextSize);
		return header;
	}

	/**
	 * The size is the sum of limits, e.g. limits 100 and 28 give 128; this matches the payload
	 * because callers rewind buffers first.
	 */
	private boolean sendBuffers(CompositeId connection, short messageType, ByteBuffer[] buffers) {
		assert (buffers != null);
		int contextSize = 0;

		for (ByteBuffer b : buffers) {
			contextSize += b.limit();
		}

		return sendMessage(connection, messageType, contextSize, buffers);
	}

	/**
	 * Returns false when reading the encoder's buffers fails or the send fails.
	 */
	private boolean sendEventData(CompositeId connection, short messageType, MessageEncoder formatter) {
		try {
			return sendMessage(connection, messageType, formatter.size(), formatter.getBuffers());
		} catch (IOException e) {
			getLogger().log(Level.WARNING, "Error getting eventformatter data", e);
			return false;
		}
	}

	private boolean sendMessage(CompositeId connection, short messageType, int contextSize, ByteBuffer[] buffers) {
		ProtocolMessage header = createMessageHeader(messageType, contextSize);

		try {
			sender.sendMessageOn(header, buffers, connection);
		} catch (IOException e) {
			getLogger().log(Level.SEVERE, "Failed to send event to one platform.", e);
			return false;
		}

		return true;
	}

	/**
	 * A failure on one connection is logged and the rest are still sent.
	 */
	private void sendToMany(HashSet<CompositeId> connections, short messageType, ByteBuffer[] buffers) {
		assert (buffers != null);
		int contextSize = 0;

		for (ByteBuffer b : buffers) {
			contextSize += b.limit();
		}

		ProtocolMessage header = createMessageHeader(messageType, contextSize);

		for (CompositeId c : connections) {
			try {
				sender.sendMessageOn(header, buffers, c);
			} catch (IOException e) {
				getLogger().log(Level.SEVERE, "Failed to send events to many platforms.", e);
			}
		}
	}

	/**
	 * All-or-nothing: matched requests are removed from pendingRecaps in index order, but at the
	 * first unknown correlation id or topic mismatch those removed so far are restored and an
	 * exception is thrown. E.g. three recap ticks with the second invalid restore the first, leave
	 * the third untouched, and throw.
	 */
	private void matchRecapEvents(ArrayList<RecapRequest> recapRequests, TopicMessageAppender publishBatch) {
		assert (recapRequests != null);
		assert (publishBatch != null);

		recapRequests.ensureCapacity(publishBatch.getRecapIndices().size());

		synchronized (recapLock) {
			ArrayList<Integer> recapRequestIndices = publishBatch.getRecapIndices();
			ArrayList<TickEvent.TopicDataEntry> ticks = publishBatch.getTopicDataList();
			CorrelationID invalidRecapId = null;

			int i = 0;
			for (; i < recapRequestIndices.size(); ++i) {
				TickEvent.TopicDataEntry tick = ticks.get(recapRequestIndices.get(i));
				long topicId = tick.getTopic().getTopicId();

				if (!pendingRecaps.containsKey(tick.correlationID())) {
					invalidRecapId = tick.correlationID();
					getLogger().severe("Invalid Correlation Id = " + tick.correlationID() + " specified in recap message");
					break;
				}

				RecapRequest request = pendingRecaps.get(tick.correlationID());
				assert (request != null);
				if (request.topic.getTopicId() != topicId) {
					invalidRecapId = tick.correlationID();
					getLogger().severe("Invalid Correlation Id = " + tick.correlationID() + " specified in recap message");
					break;
				}

				recapRequests.add(request);
				pendingRecaps.remove(tick.correlationID());
			}

			// A shorter result means the loop broke early.
			if (recapRequestIndices.size() != recapRequests.size()) {
				for (i = 0; i < recapRequests.size(); ++i) {
					TickEvent.TopicDataEntry tick = ticks.get(recapRequestIndices.get(i));
					pendingRecaps.put(tick.correlationID(), recapRequests.get(i));
				}

				throw new IllegalArgumentException("Invalid Correlation Id = " + invalidRecapId + " specified in recap message");
			}
		}
	}

	/**
	 * Caller must hold the write lock, since controlTopicStates is a plain HashMap.
	 */
	ControlTopicState getOrCreateControlTopicState(RequestMessage service) {
		assert (rwLock.isWriteLockedByCurrentThread());
		assert (service != null);

		if (!controlTopicStates.containsKey(service)) {
			ControlTopicState controlTopicState = new ControlTopicState();
			ControlTopicState addedServiceId = controlTopicStates.put(service, controlTopicState);
			assert (addedServiceId == null);
			return controlTopicState;
		}

		return controlTopicStates.get(service);
	}

	/**
	 * Schema used to build every topic status event dispatched here.
	 */
	protected SchemaDefinitions getEventFactory() {
		return EventFactoryRegistry.getAdminSchema().getSession();
	}
}
