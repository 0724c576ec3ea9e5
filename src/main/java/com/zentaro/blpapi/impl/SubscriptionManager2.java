/*
 * Tracks the session's subscriptions by correlation ID and drives each one through SUBSCRIBING,
 * SUBSCRIBED and CANCELLED. Subscribe creates Subscription2 objects, opens missing services
 * through the ServiceRegistry and sends batched requests through the AbstractEventSender. The
 * sender's callbacks apply each result, register stream ids in the HandleRegistry and queue status
 * events. Resubscribe queues a new topic on an existing subscription and sends it only when the
 * subscription is SUBSCRIBED and that topic heads its pending queue; each later result then sends
 * the next queued topic. Cancellation, stream loss and failover remove or re-send subscriptions,
 * and incoming data is matched against a snapshot of the handle registry. One private lock guards
 * the subscription map, the state checks and the registry updates made here.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.DuplicateCorrelationIDException;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.MessageIterator;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.Subscription;
import com.zentaro.blpapi.SubscriptionList;

import com.zentaro.blpapi.impl.SessionPlatform.RequestStatus;
import com.zentaro.blpapi.impl.ServiceRegistry.ServiceListener;
import com.zentaro.blpapi.impl.Subscription2.SubscriptionState;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SubscriptionManager2 {

    /**
     * Supplies the default subscription service and topic prefix used to resolve topic strings,
     * and the flag that lets one decoded message carry several correlators.
     */
    private SessionParameters context;
    /**
     * Schema definitions handed to every AdminEventsUtil call that builds a status, started or
     * failure message; nothing else here uses them.
     */
    private final SchemaDefinitions session;
    /**
     * Maps each subscription identity to its stream ids; data and admin payloads are matched
     * through snapshots of it, so a subscription is matched to data only after
     * processSubscribeResult registers it.
     */
    private final HandleRegistry subscriptionIds;
    /**
     * Receives status and admin events: started, failed and terminated subscriptions, and the
     * categorised admin messages from onAdminMessage.
     */
    private MessageListener eventQueue;
    /**
     * Receives only the subscription data events built in onPrivateEvent.
     */
    private MessageListener outputQueue;
    private ServiceRegistry serviceRegistry;
    /**
     * Sends every subscribe, resubscribe and unsubscribe request and hands each response to the
     * EventCallback given with it.
     */
    private AbstractEventSender requestSender;
    private AsyncMessageLogger adminDispatcher;

    /**
     * Live subscriptions keyed by correlation ID, guarded by lock; an entry is added in
     * createSubscriptions and removed on cancel, termination or failure, so a miss means the ID is
     * unknown or finished.
     */
    private final HashMap<CorrelationID, Subscription2> subscriptions;
    /**
     * Handed out by getCancelListener so other components can cancel by correlation ID; both lists
     * go straight to cancelSubscriptions.
     */
    private final CorrelationMessageHandler cancelListener;
    /**
     * Java monitors are reentrant, so methods that already hold this lock, such as failover
     * calling getAllSubscriptions, can take it again without blocking.
     */
    private final Object lock;

    private Logger logger;

    public SubscriptionManager2(
            SessionParameters context,
            SchemaDefinitions session,
            MessageListener eventQueue,
            MessageListener outputQueue,
            ServiceRegistry serviceRegistry,
            AbstractEventSender requestSender,
            int subscriptionManagerId) {
        // Each manager gets its own logger, named with its id.
        logger = LoggerFactory.getLogger("blpapi.Session.SubscriptionManager." + subscriptionManagerId);
        this.context = context;
        this.session = session;
        this.eventQueue = eventQueue;
        this.outputQueue = outputQueue;
        this.serviceRegistry = serviceRegistry;
        this.requestSender = requestSender;
        this.subscriptions = new HashMap<CorrelationID, Subscription2>();
        subscriptionIds = new HandleRegistry();
        // Built over the same handle registry that this manager registers and unregisters
        // identities in.
        adminDispatcher = new AsyncMessageLogger(subscriptionIds);

        lock = new Object();

        cancelListener = new CorrelationMessageHandler() {
            @Override
            public void notifyCorrelated(List<CorrelationID> cids, List<TypedIdentifier> similarCids) {
                cancelSubscriptions(cids, similarCids);
            }
        };
    }

    public CorrelationMessageHandler getCancelListener() {
        return cancelListener;
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate while subscriptions are added or
     * removed.
     */
    public Collection<Subscription2> getAllSubscriptions() {
        synchronized (lock) {
            return new ArrayList<Subscription2>(subscriptions.values());
        }
    }

    /**
     * Returns null when the correlation ID is not, or no longer, in the map.
     */
    public Subscription2 getSubscription(CorrelationID correlationId) {
        synchronized (lock) {
            return subscriptions.get(correlationId);
        }
    }

    /**
     * Caps a subscription request at 1000 topic strings; with 2500 topics buildRequests produces
     * requests of 1000, 1000 and 500.
     */
    private boolean isRequestFull(DataDictionaryInfo ddr) {
        return ddr.getTopicStringList().size() >= 1000;
    }

    /**
     * Caps one resubscription request at 1000 entries; sendResubscriptionRequests sends the batch
     * as soon as this returns true.
     */
    private boolean isResubscriptionFull(ResubscriptionInfo ddr) {
        return ddr.getResubscriptionList().size() >= 1000;
    }

    /**
     * Caps one unsubscribe request at 100000 handles; cancelSubscriptions flushes the batch once
     * it reaches this size.
     */
    private boolean isUnsubscriptionFull(SubscriptionResultList srl) {
        return srl.getResults().size() >= 100000;
    }

    //-- subscribe
    public void subscribe(SubscriptionList entries, RequestContext context, String userLabel, CorrelationObserver observer)
            throws DuplicateCorrelationIDException, IllegalArgumentException {

        // Every Subscription2 created below keeps this observer, and it is called whenever the
        // subscription is removed, so it must be present.
        assert(observer != null);

        // createSubscriptions registers all entries or none; on a repeated correlation ID the
        // exception propagates and nothing is sent.
        List<Subscription2> subList = createSubscriptions(entries, context, userLabel, observer);
        // autoRestart is true here, so services that are not yet open are opened before their
        // subscriptions are sent.
        subscribeWithAutoOpen(subList, true, context, userLabel);
    }

    /**
     * The same priority and user label apply to every entry; an unknown correlation ID throws
     * NotFoundException before any subscription's topic queue changes.
     */
    public void resubscribe(SubscriptionList entries, Integer priority, String userLabel) throws NotFoundException {
        if (entries == null) {
            throw new IllegalArgumentException("Null subscriptionList for resubscribe");
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Received resubscription request for: %1$s", entries.size());
        }

        doResubscribe(entries, priority, userLabel);
    }

    // cancel
    private void cancelSubscriptions(List<CorrelationID> cids, List<TypedIdentifier> sendWith) {
        // Removes each listed subscription, marks it CANCELLED and notifies its observer. A
        // subscription still SUBSCRIBING gets a SubscriptionFailure status; any other gets
        // SubscriptionTerminated and, when its identity was registered, its handle joins the
        // unsubscribe batch. IDs not in the map are skipped.
        SubscriptionResultList srl = new SubscriptionResultList();
        List<CorrelationID> itr = cids;
        Iterator<CorrelationID> cidItr = itr.iterator();

        ArrayList<EventImpl> terminateList = new ArrayList<EventImpl>();

        EventImpl msg;
        synchronized(lock) {
            while (cidItr.hasNext()) {
                CorrelationID cid = cidItr.next();

                logger.log(Level.FINE, "Cancel subscription: %1$s", cid);

                Subscription2 sub = subscriptions.remove(cid);
                if (sub != null) {
                    // The observer is notified even when the state check below finds the
                    // subscription already CANCELLED.
                    sub.getListener().onCorrelation(sub.getCorrelationId());

                    // getAndSetState returns the previous state; a subscription already CANCELLED
                    // was reported by an earlier path, so it gets no second event.
                    SubscriptionState oldState = sub.getAndSetState(SubscriptionState.CANCELLED);
                    if (oldState == SubscriptionState.CANCELLED) {
                        continue;
                    }
                    // A SUBSCRIBING subscription has not yet been registered or given a handle by
                    // processSubscribeResult, so nothing is unregistered and the client is told it
                    // failed rather than ended.
                    boolean issueFailure = (oldState == SubscriptionState.SUBSCRIBING);

                    if (!issueFailure) {
                        // Only handles whose identity unregister reports as registered are sent to
                        // the server.
                        if (subscriptionIds.unregister(sub.getIdentity())) {
                            srl.getResults().add(sub.getHandle());
                        }
                    }

                    msg = AdminEventsUtil.createSubscriptionStatusEvent(session,
                            issueFailure ? subscriptionFailureName : subscriptionTerminatedName,
                            "SubscriptionManager", 0, "CANCELED", "Subscription canceled", "",
                            sub.getCorrelationId(), sub.getTopicName());
                    // AdminEventsUtil may return null; such a message is skipped.
                    if (msg != null) {
                        terminateList.add(msg);
                    }

                    // Only subscriptions whose service was found have a registry whose message
                    // logger can record the cancel.
                    if (sub.getRegistry() != null) {
                        AsyncMessageLogger.logCorrelation(sub.getRegistry().getMessageLogger(), cid, "Cancel subscription " + sub.getServiceName());
                    }
                }

                // Keeps gathering until the batch holds 100000 handles or the last ID is reached;
                // 250000 cancellable IDs yield requests of 100000, 100000 and 50000.
                if (!isUnsubscriptionFull(srl) && cidItr.hasNext()) {
                    continue;
                }

                if (srl.getResults().size() > 0) {
                    sendUnsubscribe(srl, sendWith);
                    // Cleared so the next batch starts empty.
                    srl.getResults().clear();
                }
            }

            // notify cancelled
            if (terminateList.size() > 0) {
                // All status messages from this call go out as one batch event, after every
                // unsubscribe request has been sent.
                EventBase event = EventFactory.createBatchEvent(Event.EventType.SUBSCRIPTION_STATUS, terminateList);
                eventQueue.dispatch(event);
            }
        } //-- synchronized

    }

    /**
     * The request carries no request context, and its responses are ignored by
     * onUnsubscriptionResponse.
     */
    private void sendUnsubscribe(SubscriptionResultList srl, List<TypedIdentifier> sendWith) {
        logger.log(Level.FINE, " <-- UnsubscriptionRequest = %1$s", MessageFormatter.formatMessage(srl));
        requestSender.sendRequest(new AbstractEventSender.EventCallback() {
            @Override
            public void onMessage(RequestStatus status, ProtocolMessage message, ByteBuffer buffer) {
                onUnsubscriptionResponse(status, message, buffer);
            }
        }, null, srl, null, (short) 1210, 0L, SessionUtil.primaryTransport, SessionUtil.secondaryTransport, sendWith, true, false, 0L);
    }

    // fail over
    public void failover() {
        // Clears every stream registration, groups all current subscriptions by service info and
        // user label, and re-sends each group's members that already have a registry;
        // subscriptions whose registry is still null are not re-sent here.
        HashMap<ServiceTopicKey, ArrayList<Subscription2>> serviceSubGroups = new HashMap<ServiceTopicKey, ArrayList<Subscription2>>();

        synchronized(lock) {
            // Every registration is dropped; each subscription is registered again only when its
            // new subscribe result arrives.
            subscriptionIds.removeAll();

            Collection<Subscription2> list = getAllSubscriptions();
            logger.log(Level.INFO, "Try to failover %1$s subscriptions (including cancelled)", list.size());

            if (list.isEmpty()) {
                return;
            }

            for (Subscription2 sub : list) {
                logger.log(Level.FINE, "Failover %1$s", sub.getServiceName());

                // ServiceTopicKey compares the service info by identity, so two subscriptions with
                // user label u1 but different service info objects land in separate groups.
                ServiceTopicKey key = new ServiceTopicKey(sub.getServiceInfo(), sub.getUserLabel());
                ArrayList<Subscription2> group = serviceSubGroups.get(key);
                if (group == null) {
                    group = new ArrayList<Subscription2>();
                    serviceSubGroups.put(key, group);
                }
                group.add(sub);
            }
        } //-- synchronized

        for (ArrayList<Subscription2> subList : serviceSubGroups.values()) {
            ArrayList<Subscription2> openList = new ArrayList<Subscription2>();
            for (Subscription2 sub : subList) {
                if (sub.getRegistry() != null) {
                    openList.add(sub);
                }
            }

            // Reopen service
            if (!openList.isEmpty()) {
                // The group's shared service info becomes the request context;
                // openServicesAndSubscribe does no auto-open, so a service missing from the
                // registry terminates its group with code 1007.
                openServicesAndSubscribe(openList, subList.get(0).getServiceInfo(), subList.get(0).getUserLabel());
            }
        }
    }

    // SubscriptionLost
    public void onSubscriptionLost(ProtocolMessage pMsg, ByteBuffer buffer) {
        // Decodes a subscription-lost payload into stream ids and results; a decode failure is
        // only logged, and whatever was decoded is still processed.
        SubscriptionStreamResult ssr = new SubscriptionStreamResult();

        final BerInput berInput = new BerInput(buffer);
        try {
            SchemaEncodeHelper.encode(berInput, ssr);
        } catch (IOException e) {
            logger.log(Level.FINE, "Failed to decode subscription lost message", e);
        }
        logger.log(Level.FINER, " --> SubscriptionLost = %1$s", MessageFormatter.formatMessage(ssr));

        handleSubscriptionTerminated(ssr);
    }

    /**
     * streamIds and results are parallel lists read by the same index, so results needs at least
     * as many entries as streamIds. Each subscription registered to a stream is removed from the
     * map; only those still SUBSCRIBED move to CANCELLED and produce a SubscriptionTerminated
     * message with the server's source, code, category, text and subcategory.
     */
    void handleSubscriptionTerminated(SubscriptionStreamResult ssr) {
        ArrayList<Long> streamIds = ssr.getStreamIds();
        ArrayList<SubscriptionFailureInfo> results = ssr.getResults();

        int arraySize = streamIds.size();
        ArrayList<EventImpl> errorEvents = new ArrayList<EventImpl>(arraySize);

        synchronized (lock) {
            for (int i = 0; i < arraySize; ++i) {
                SubscriptionFailureInfo subResult = results.get(i);
                long streamId = streamIds.get(i);
                List<Tick> tickList = subscriptionIds.takeHandles(streamId);
                if (!tickList.isEmpty()) {
                    for (Tick tick : tickList) {
                        Subscription2 sub = subscriptions.remove(tick.getCorrelationId());
                        // The compare-and-set means a subscription already cancelled by
                        // cancelSubscriptions or failed by processSubscribeResult is dropped
                        // silently instead of being reported twice.
                        if (sub.compareAndSetState(SubscriptionState.SUBSCRIBED, SubscriptionState.CANCELLED)) {

                            sub.getListener().onCorrelation(sub.getCorrelationId());

                            logger.log(Level.INFO, "Subscription terminated. Errorcode: %1$s - %2$s for: %3$s",
                                       new Object[]{subResult.getResult().toInt(), subResult.getResultText(), sub.getTopicName()});

                            EventImpl msg = AdminEventsUtil.createSubscriptionStatusEvent(session,
                                    subscriptionTerminatedName, subResult.getSourceId(),
                                    subResult.getResult().toInt(), subResult.getCategory(), subResult.getResultText(),
                                    subResult.getSubcategory(), sub.getCorrelationId(), sub.getTopicName());
                            if (msg != null) {
                                errorEvents.add(msg);
                                AsyncMessageLogger.logMessage(sub.getRegistry().getMessageLogger(), msg);
                            } else {
                                logger.warning("Failed to create subscription terminated admin msg");
                            }
                        }
                    }
                }
                else {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE,
                            "No correlators for: %1$s", streamIds.get(i));
                    }
                }
            }
            // All terminations from one payload are dispatched as one batch while the lock is
            // still held.
            if (!errorEvents.isEmpty()) {
                EventBase event = EventFactory.createBatchEvent(Event.EventType.SUBSCRIPTION_STATUS, errorEvents);
                eventQueue.dispatch(event);
            }
        }
    }

    /**
     * Splits an admin payload into messages matched through a handle snapshot and dispatches each
     * as its own event. The type comes from the categoryMapping property of the message's event
     * definition; when the property is null, or the lookup throws NotFoundException or
     * IllegalArgumentException, the type stays ADMIN.
     */
    public void onAdminMessage(ProtocolMessage pMsg, ByteBuffer buffer) {
        for (MessageIterator iter = EventFactory.createAdminEvent(subscriptionIds.getHandleSnapshot(),
                context.getAllowMultipleCorrelatorsPerMsg(),
                buffer).messageIterator(); iter.hasNext();) {
            EventImpl adminMsg = (EventImpl)iter.next();

            // look up event type from the category mapping
            Event.EventType eventType = Event.EventType.ADMIN;
            try {
                String category = adminMsg.getServiceImpl().findEventDefinition(adminMsg.getRootElement().name()).getProperty(categoryMappingName);
                if (category != null) {
                    eventType = AdminEventsUtil.EventTypeLookup.toEventType(category);
                }
            } catch (NotFoundException e) {
                logger.warning(e.toString());
            } catch (IllegalArgumentException e) {
                logger.warning(e.toString());
            }
            EventBase event = EventFactory.createSingleItemEvent(eventType, adminMsg);
            eventQueue.dispatch(event);
        }
    }

    /**
     * Data events are matched against a snapshot of the handle registry, passed to the async
     * logger first, then forwarded to the output queue rather than the event queue.
     */
    public void onPrivateEvent(ProtocolMessage pMsg, ByteBuffer buffer) {
        EventBase event = EventFactory.createSubscriptionDataEvent(subscriptionIds.getHandleSnapshot(),
                context.getAllowMultipleCorrelatorsPerMsg(),
                buffer);

        // send to admin dispatcher first
        adminDispatcher.logAsync(event);

        // Forward to dispatch
        outputQueue.dispatch(event);
    }

    //---- IMPL -----

    private void openServicesAndSubscribe(
            final List<Subscription2> subscriptionList,
            final RequestContext context,
            final String userLabel) {

        // Groups subscriptions by resolved service name; for a service already in the registry,
        // the registry is stored on each subscription and the group is sent, while a group whose
        // service is absent is terminated with code 1007 and the text "Service <name> is not
        // open.".
        logger.log(Level.FINE, "Received subscription request for: %1$s", subscriptionList.size());

        HashMap<String, List<Subscription2>> subListByServiceName = new HashMap<String, List<Subscription2>>();
        // Each service name maps to its subscriptions in input order.
        groupByTopic(subscriptionList, subListByServiceName);

        Iterator<Entry<String, List<Subscription2>>> iter = subListByServiceName.entrySet().iterator();
        for (Entry<String, List<Subscription2>> e : subListByServiceName.entrySet()) {
            String serviceName = e.getKey();
            List<Subscription2> subList = e.getValue();
            RequestMessage registry = serviceRegistry.getServiceByName(serviceName);
            if (registry != null) {
                for (Subscription2 sub : subList) {
                    sub.setRegistry(registry);
                }
                sendSubscriptions(registry, subList, context, userLabel);
            } else {
                terminateSubscriptions("SubscriptionManager", 1007,
                        "",
                        "Service " + serviceName + " is not open.",
                        null, subList, null);
            }
        }
    }

    /**
     * With autoRestart, subscriptions whose service is already open are gathered in requiresOpen
     * and sent at once, while each service not yet open is requested from the ServiceRegistry and
     * its group is sent or terminated from the listener when the open completes. Without
     * autoRestart the original list is sent unchanged, and groups without an open service are
     * terminated by openServicesAndSubscribe.
     */
    private void subscribeWithAutoOpen(
            final List<Subscription2> originalSubList,
            boolean autoRestart,
            final RequestContext context,
            final String userLabel) {

        List<Subscription2> subscriptionList = originalSubList;
        List<Subscription2> requiresOpen = new LinkedList<Subscription2>();

        if (autoRestart) {
            // From here subscriptionList is requiresOpen, so the final send below covers only
            // groups whose service was found.
            subscriptionList = requiresOpen;

            HashMap<String, List<Subscription2>> subListByServiceName = new HashMap<String, List<Subscription2>>();
            groupByTopic(originalSubList, subListByServiceName);
            for (Entry<String, List<Subscription2>> e : subListByServiceName.entrySet()) {

                final String serviceName = e.getKey();
                final List<Subscription2> subList = e.getValue();

                RequestMessage registry = serviceRegistry.getServiceByName(serviceName);
                if (registry != null) {
                    // Service open already
                    addAllOrRollback(requiresOpen, subList);
                } else {
                    assert(subList != null);
                    assert(!subList.isEmpty());

                    CorrelationID cid = new CorrelationID();
                    // Each open request gets a fresh correlation ID, and the listener captures
                    // this group's list, context and label, so every group is sent or failed on
                    // its own; on success openServicesAndSubscribe looks the service up by name
                    // again.
                    serviceRegistry.subscribe(serviceName, cid, new ServiceListener() {
                        @Override
                        public void onServiceStatus(OperationResult result, RequestMessage registry) {
                            if (!result.isError()) {
                                openServicesAndSubscribe(subList, context, userLabel);
                                return;
                            }

                            // The whole group is terminated with the open result's source, code,
                            // category and details.
                            terminateSubscriptions(result.getSource(), result.getCode(), result.getCategory(),
                                    "Failed to auto-open corresponding service (" + serviceName + ")",
                                    result.getDetails(), subList, null);
                        }
                    });
                }
            }
        }

        // Empty when every service needed opening; then all sending happens in the listeners.
        if (subscriptionList.size() > 0) {
            openServicesAndSubscribe(subscriptionList, context, userLabel);
        }
    }

    /**
     * Appends src to dst in order; if an add is refused, the elements added so far are removed
     * from the end and false is returned. Example: dst holds 3, src holds 4 and the add at index 2
     * fails, so indices 4 and then 3 are removed, leaving dst with its original 3 elements.
     */
    private static boolean addAllOrRollback(List<Subscription2> dst, List<Subscription2> src) {
        int dstSize = dst.size();
        int srcSize = src.size();

        for (int i = 0; i < srcSize; ++i) {
            if (!dst.add(src.get(i))) {
                while (i > 0) {
                    --i;
                    dst.remove(dstSize + i);
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Builds a Subscription2 per entry and puts it in the map under the lock. On a repeated
     * correlation ID the exception propagates and the finally block removes those already added,
     * calling the observer for each. Example: 5 entries with a repeat at index 2 leave ok at 2, so
     * indices 1 and 0 are undone.
     */
    private List<Subscription2> createSubscriptions(
            final SubscriptionList entries,
            final RequestContext context,
            final String userLabel,
            final CorrelationObserver observer
            ) throws DuplicateCorrelationIDException {

        // Don't create subscriptions if CID not unique
        int cidSize = entries.size();
        int ok = 0;
        List<Subscription2> result = new LinkedList<Subscription2>();
        synchronized (lock) {
            try {
                for (ok = 0; ok < cidSize; ++ok) {
                    CorrelationID cid = entries.get(ok).correlationID();
                    // An ID repeated within this same list is caught too, because earlier entries
                    // are already in the map.
                    if (subscriptions.get(cid) != null) {
                        logger.log(Level.WARNING, "Non unique correlation Id: %1$s", cid);
                        throw new DuplicateCorrelationIDException("Non unique correlation Id: " + cid);
                    }

                    String topic = entries.get(ok).subscriptionString();
                    // alias is the topic without its service part; the third constructor argument
                    // is the topic resolved against the session's default service and prefix.
                    String alias = TopicNameParser.getPathWithoutService(topic);
                    Subscription2 sub = new Subscription2(
                            alias,
                            topic,
                            TopicNameParser.resolveTopic(topic, this.context.getDefaultSubscriptionService(), this.context.getDefaultTopicPrefix()),
                            cid,
                            null, // registry is set once the service is open
                            context,
                            userLabel,
                            observer);

                    result.add(sub);
                    // The new subscription starts with a null registry; openServicesAndSubscribe
                    // sets it once the service is found.
                    subscriptions.put(cid, sub);
                }
            } finally {
                // ok equals cidSize only when the loop finished, so this runs only when an
                // exception ended the loop early; the entry at index ok itself was never added.
                if (ok < cidSize) {
                    // Reuse ok as loop control variable
                    for (ok = ok - 1; ok >=0; --ok) {
                        subscriptions.remove(entries.get(ok).correlationID());
                        observer.onCorrelation(entries.get(ok).correlationID());
                    }
                }
            }
        } // synchronized

        return result;
    }

    /**
     * Empty lists return at once; otherwise the subscriptions are logged to the service's message
     * logger and sent with feature messages built for the user label.
     */
    private void sendSubscriptions(
            RequestMessage registry,
            final List<Subscription2> subList,
            final RequestContext context,
            final String userLabel) {
        if (subList.size() <= 0) {
            return;
        }

        assert(registry != null);

        AsyncMessageLogger.logSubscriptions(registry.getMessageLogger(), subList);

        // Feature msg and tiers
        ArrayList<TypedIdentifier> sendWithList = FeatureUsageBuilder.buildFeatureMessages(userLabel);

        sendSubscriptionRequests(registry, subList, context, sendWithList);
    }

    /**
     * Returns false only when the registry has no service tier, hasServiceLabel is false and
     * getServiceLabel is non-null; the result becomes the resolve-required flag of subscribe and
     * resubscribe requests.
     */
    boolean requiresServiceOpen(RequestMessage registry) {
        return (registry.getServiceTier() != null || registry.hasServiceLabel() || registry.getServiceLabel() == null);
    }

    private void sendSubscriptionRequests(
            RequestMessage registry,
            List<Subscription2> subList,
            final RequestContext context,
            ArrayList<TypedIdentifier> sendWithList) {

        assert(registry != null);
        assert(subList.size() > 0);

        // Shared by every callback of this call: each response removes the subscriptions it
        // answers, so a later FAILED status reaches only those not yet answered.
        final HashMap<String, ArrayList<Subscription2>> topicLookupMap = new HashMap<String, ArrayList<Subscription2>>(subList.size());

        boolean resolveEnabled = requiresServiceOpen(registry);
        List<DataDictionaryInfo> requests = buildRequests(resolveEnabled, subList, topicLookupMap);

        // SEND
        for (int i=0; i<requests.size(); ++i) {
            final DataDictionaryInfo request = requests.get(i);

            logger.log(Level.FINE, " <-- SubscriptionRequest [%1$d / %2$d] = %3$s",
                    new Object[]{i, (requests.size() -1), MessageFormatter.formatMessage(request)});
            // Each request is sent on its own, with this call's request context and the same
            // feature list.
            requestSender.sendRequest(new AbstractEventSender.EventCallback() {
                @Override
                public void onMessage(RequestStatus status, ProtocolMessage message, ByteBuffer buffer) {
                    onSubscriptionResponse(status, message, buffer, topicLookupMap);
                }
            }, context, request, null, (short) 1208, 0L, SessionUtil.primaryTransport, SessionUtil.secondaryTransport, sendWithList, true, false, 0L);
        }
    }

    /**
     * Groups by service, not topic: the subscription's getServiceName value is resolved with the
     * session defaults and the service part of the result is the key.
     */
    private void groupByTopic(List<Subscription2> subList, HashMap<String, List<Subscription2>> subListByServiceName) {
        for (Subscription2 sub : subList) {
            String resolved = TopicNameParser.resolveTopic(
                    sub.getServiceName(),
                    context.getDefaultSubscriptionService(),
                    context.getDefaultTopicPrefix());
            String serviceName = TopicNameParser.getServiceName(resolved);

            List<Subscription2> list = getOrCreateList(subListByServiceName, serviceName);
            list.add(sub);
        }
    }

    /**
     * Returns the list stored under key, creating and storing an empty LinkedList on first use.
     */
    private static List<Subscription2> getOrCreateList(
            HashMap<String, List<Subscription2>> listMap, String key) {
        List<Subscription2> list = listMap.get(key);
        if (list == null) {
            list = new LinkedList<Subscription2>();
            listMap.put(key, list);
        }

        return list;
    }

    /**
     * Every request skips the data-dictionary download; resolve-required comes from
     * requiresServiceOpen.
     */
    private DataDictionaryInfo newRequest(boolean requiresService) {
        DataDictionaryInfo req = new DataDictionaryInfo();
        req.setDownloadDataDictionary(false);
        req.setResolveRequired(requiresService);
        return req;
    }

    /**
     * Cancelled subscriptions are left out of both the requests and topicLookupMap. Subscriptions
     * with equal topic keys share one lookup list, and each adds its own copy of the key to the
     * request; onSubscriptionResponse takes one subscription from that list per result for the
     * key.
     */
    private List<DataDictionaryInfo> buildRequests(boolean requiresService, List<Subscription2> subList, HashMap<String, ArrayList<Subscription2>> topicLookupMap) {
        // build a list of DataDictionaryInfo based on the table size
        List<DataDictionaryInfo> results = new ArrayList<DataDictionaryInfo>();

        DataDictionaryInfo req = newRequest(requiresService);
        synchronized (lock) {
            for (Subscription2 sub : subList) {
                final String topicKey = sub.getTopicKey();
                if (sub.getState() == SubscriptionState.CANCELLED) {
                    continue;
                }
                if (topicLookupMap.containsKey(topicKey)) {
                    ArrayList<Subscription2> topicLookupArray = topicLookupMap.get(topicKey);
                    topicLookupArray.add(sub);
                } else {
                    ArrayList<Subscription2> topicLookupArray = new ArrayList<Subscription2>();
                    topicLookupArray.add(sub);
                    topicLookupMap.put(topicKey, topicLookupArray);
                }

                req.getTopicStringList().add(topicKey);

                if (isRequestFull(req)) {
                    results.add(req);
                    req = newRequest(requiresService);
                }
            }
        }

        // The last partly filled request is kept; an empty or fully cancelled input yields no
        // requests.
        if (req.getTopicStringList().size() > 0) {
            results.add(req);
        }

        return results;
    }

    /**
     * Resubscribe after updating topic and/or setting new priority
     */
    private void doResubscribe(SubscriptionList entries, Integer priority, String userLabel) throws IllegalArgumentException, NotFoundException {

        HashMap<String, HashMap<RequestContext, ArrayList<Subscription2>>> noServiceTopicMap = new HashMap<String,HashMap<RequestContext, ArrayList<Subscription2>>>();
        HashMap<RequestContext, HashMap<RequestMessage, ArrayList<Subscription2>>> servicePendingMap = new HashMap<RequestContext, HashMap<RequestMessage, ArrayList<Subscription2>>>();

        // Every entry is checked before any topic is queued, so one unknown ID leaves all
        // subscriptions unchanged; both steps run in one hold of the lock, so no subscription
        // shown here can be removed between them.
        synchronized (lock) {
            verifySubscriptionsExist(entries);
            collectResubscriptions(entries, noServiceTopicMap, servicePendingMap, priority, userLabel);
        }

        final ArrayList<TypedIdentifier> sendWithList = FeatureUsageBuilder.buildFeatureMessages(userLabel);
        // Sending happens after the lock is released; services not yet open are opened first.
        openServicesForResubscribe(servicePendingMap, noServiceTopicMap, sendWithList);
    }

    /**
     * Resends the next queued topic of one subscription; the result handlers call this when
     * hasPendingTopics is true.
     */
    private void resubscribeSingle(Subscription2 sub) {
        HashMap<String, HashMap<RequestContext, ArrayList<Subscription2>>> noServiceTopicMap = new HashMap<String, HashMap<RequestContext, ArrayList<Subscription2>>>();
        HashMap<RequestContext, HashMap<RequestMessage, ArrayList<Subscription2>>> servicePendingMap = new HashMap<RequestContext, HashMap<RequestMessage, ArrayList<Subscription2>>>();

        collectSingleResubscription(sub, noServiceTopicMap, servicePendingMap);

        final ArrayList<TypedIdentifier> sendWithList = FeatureUsageBuilder.buildFeatureMessages(sub.getUserLabel());

        openServicesForResubscribe(servicePendingMap, noServiceTopicMap, sendWithList);
    }

    /**
     * Each service not yet open is requested from the ServiceRegistry; when its status arrives,
     * its subscriptions are either failed or given the new registry and sent, grouped by context.
     * Subscriptions whose service is already open are sent at once, one request set per context
     * and registry.
     */
    private void openServicesForResubscribe(
            HashMap<RequestContext, HashMap<RequestMessage, ArrayList<Subscription2>>> servicePendingMap,
            HashMap<String, HashMap<RequestContext, ArrayList<Subscription2>>> noServiceTopicMap,
            final ArrayList<TypedIdentifier> sendWithList) {

        // Open the services that are not open yet, then resubscribe
        for (Entry<String, HashMap<RequestContext, ArrayList<Subscription2>>> serviceEntry : noServiceTopicMap.entrySet()) {
            final String serviceName = serviceEntry.getKey();
            serviceRegistry.subscribe(serviceName, new CorrelationID(), new ServiceListener() {

                @Override
                public void onServiceStatus(
                        OperationResult result,
                        RequestMessage registry) {
                    for (Entry<RequestContext, ArrayList<Subscription2>> e : serviceEntry.getValue().entrySet()) {
                        // unknownServiceKey stands for a missing context
                        RequestContext context = (e.getKey() != unknownServiceKey ? e.getKey() : null);
                        ArrayList<Subscription2> subList = e.getValue();

                        // failSubscriptions only reports the failure; the subscriptions stay in
                        // the map and move on to any further queued topic.
                        if (result.isError()) {
                            // Fail the pending subscriptions
                            failSubscriptions(result, String.format("Failed to auto-open corresponding service (%1$s)", serviceName), subList);
                            continue;
                        }

                        // set the selected registry on the subscription
                        for (Subscription2 sub : subList) {
                            sub.setRegistry(registry);
                        }

                        sendResubscriptionRequests(subList, registry, context, sendWithList);
                    }
                }
            });
        }

        {
            for (Entry<RequestContext, HashMap<RequestMessage, ArrayList<Subscription2>>> serviceEntry : servicePendingMap.entrySet()) {
                RequestContext context = null;
                // unknownServiceKey stands for a missing context
                if (serviceEntry.getKey() != unknownServiceKey) {
                    context = serviceEntry.getKey();
                }

                for (Entry<RequestMessage, ArrayList<Subscription2>> e : serviceEntry.getValue().entrySet()) {
                    RequestMessage registry = e.getKey();
                    ArrayList<Subscription2> subList = e.getValue();

                    sendResubscriptionRequests(subList, registry, context, sendWithList);
                }
            }
        }
    }

    /**
     * Reports a failed resubscription for every non-cancelled subscription, with its pending
     * topic's priority, without removing it from the map. A subscription with more queued topics
     * is resent at once, and all events go out as one batch after the lock is released.
     */
    private void failSubscriptions(OperationResult result, String msg, List<Subscription2> subList) {

        ArrayList<EventImpl> errorEvents = new ArrayList<EventImpl>(subList.size());

        synchronized (lock) {
            for (Subscription2 sub : subList) {
                if (sub.getState() == SubscriptionState.CANCELLED) {
                    continue;
                }
                SessionRequest request = sub.getPendingTopic();
                EventImpl event = AdminEventsUtil.createSubscriptionFailureEvent(session,
                        result.getSource(), result.getCode(), result.getCategory(),
                        msg, result.getDetails(), null,
                        sub.getCorrelationId(), sub.getTopicName(), request.getPriority());
                if (event != null) {
                    errorEvents.add(event);
                }

                if (sub.hasPendingTopics()) {
                    resubscribeSingle(sub);
                }
            }
        }

        if (!errorEvents.isEmpty()) {
            EventBase event = EventFactory.createBatchEvent(Event.EventType.SUBSCRIPTION_STATUS, errorEvents);
            eventQueue.dispatch(event);
        }
    }

    /**
     * For each entry, resolves the topic, queues it on the subscription, and collects the
     * subscription only when it is SUBSCRIBED and the new topic heads its queue; otherwise the
     * topic waits until a result handler calls resubscribeSingle. Open services are grouped by
     * context then registry, the rest by service name then context.
     */
    private void collectResubscriptions(SubscriptionList entries,
            HashMap<String, HashMap<RequestContext, ArrayList<Subscription2>>> noServiceTopicMap,
            HashMap<RequestContext, HashMap<RequestMessage, ArrayList<Subscription2>>> servicePendingMap,
            Integer priority,
            String userLabel) throws NotFoundException {
        int size = entries.size();
        for (int i = 0; i < size; ++i) {
            Subscription entry = entries.get(i);
            CorrelationID cid = entry.correlationID();

            String resolved = TopicNameParser.resolveTopic(
                    entry.subscriptionString(),
                    context.getDefaultSubscriptionService(),
                    context.getDefaultTopicPrefix());
            String serviceName = TopicNameParser.getServiceName(resolved);
            RequestMessage registry = serviceRegistry.getServiceByName(serviceName);

            assert(Thread.holdsLock(lock));

            Subscription2 sub = subscriptions.get(cid);
            // verifySubscriptionsExist ran in the same hold of the lock, so sub is not null here.
            SessionRequest pendingTopic = sub.addTopic(serviceName, registry, entry.subscriptionString(), resolved, userLabel, priority);

            if (sub.getState() == SubscriptionState.SUBSCRIBED
                    && pendingTopic == sub.peekPendingTopic()) {
                // The sentinel replaces a null service info as map key; openServicesForResubscribe
                // turns it back into null before sending.
                RequestContext context = (sub.getServiceInfo() == null ? unknownServiceKey : sub.getServiceInfo());

                if (registry != null) {
                    addToNestedMap(servicePendingMap, context, registry, sub);
                } else {
                    addToNestedMap(noServiceTopicMap, serviceName, context, sub);
                }
            }
        }
    }

    /**
     * Takes the head of the pending queue without adding a topic and collects the subscription
     * only when it is SUBSCRIBED; when its service is open the topic is submitted to that registry
     * before being grouped.
     */
    private void collectSingleResubscription(Subscription2 sub,
            HashMap<String, HashMap<RequestContext, ArrayList<Subscription2>>> noServiceTopicMap,
            HashMap<RequestContext, HashMap<RequestMessage, ArrayList<Subscription2>>> servicePendingMap) throws NotFoundException {
        synchronized (lock) {
            SessionRequest sr = sub.peekPendingTopic();
            // getRequestType holds the pending topic string, the same value
            // sendResubscriptionRequests sends as the topic.
            String serviceName = TopicNameParser.getServiceName(sr.getRequestType());
            RequestMessage registry = serviceRegistry.getServiceByName(serviceName);

            if (sub.getState() == SubscriptionState.SUBSCRIBED) {

                RequestContext context = (sub.getServiceInfo() == null ? unknownServiceKey : sub.getServiceInfo());

                if (registry != null) {
                    sr.submit(registry);

                    addToNestedMap(servicePendingMap, context, registry, sub);
                } else {
                    addToNestedMap(noServiceTopicMap, serviceName, context, sub);
                }
            }
        }
    }

    /**
     * Appends sub to the list under key1 then key2, creating either level on first use.
     */
    private static <K1,K2> void addToNestedMap(
            HashMap<K1, HashMap<K2, ArrayList<Subscription2>>> listNestedMap,
            K1 key1,
            K2 key2, Subscription2 sub) {
        HashMap<K2, ArrayList<Subscription2>> l1
                = listNestedMap.get(key1);
        if (l1 == null) {
            l1 = new HashMap<K2, ArrayList<Subscription2>>();
            listNestedMap.put(key1, l1);
        }
        ArrayList<Subscription2> l2 = l1.get(key2);
        if (l2 == null) {
            l2 = new ArrayList<Subscription2>();
            l1.put(key2, l2);
        }
        l2.add(sub);
    }

    /**
     * Sends resubscription requests for subList. A topic string may appear once per call because
     * responses are matched back by topic, so repeats are sent by a recursive call with the same
     * registry and context. The pending topic is submitted for every non-repeat, but only
     * subscriptions whose identity is registered enter the request.
     */
    private void sendResubscriptionRequests(
            ArrayList<Subscription2> subList,
            RequestMessage registry,
            RequestContext context,
            ArrayList<TypedIdentifier> sendWithList) throws NotFoundException {

        if (subList.size() <= 0) {
            return;
        }

        ResubscriptionInfo ri = new ResubscriptionInfo();
        ri.setResolveRequired(requiresServiceOpen(registry));

        // Shared by every batch and callback of this call; onResubscriptionResponse removes each
        // answered topic.
        final HashMap<String, Subscription2> topicMapToPendingTopic = new HashMap<String, Subscription2>(subList.size());
        ArrayList<Subscription2> duplicates = new ArrayList<Subscription2>();

        // populate the resubscription list with the pending state
        for (int i = 0; i < subList.size(); ++i) {
            Subscription2 sub = subList.get(i);

            synchronized (lock) {
                SessionRequest pendingTopic = sub.peekPendingTopic();
                if (topicMapToPendingTopic.containsKey(pendingTopic.getRequestType())) {
                    // Results are matched by topic string, so a topic already in this map is
                    // sent in a separate request.
                    duplicates.add(sub);
                } else {
                    pendingTopic.submit(registry);

                    if (subscriptionIds.isRegistered(sub.getIdentity())) {
                        String topic = pendingTopic.getRequestType();
                        topicMapToPendingTopic.put(topic, sub);

                        ResubscriptionEntry resubscriptionItem = new ResubscriptionEntry();
                        resubscriptionItem.setSubscriptionHandle(sub.getHandle());
                        resubscriptionItem.setTopic(topic);
                        ri.getResubscriptionList().add(resubscriptionItem);
                    }
                }
            } // synchronized

            // A batch goes out when it reaches 1000 entries or at the last subscription; 2500
            // registered subscriptions with distinct topics are sent at indices 999, 1999 and
            // 2499, the last with 500 entries.
            if (isResubscriptionFull(ri) || i == subList.size() - 1) {
                if (ri.getResubscriptionList().size() > 0) {
                logger.log(Level.FINE, " <-- ResubscriptionRequest = %1$s", MessageFormatter.formatMessage(ri));
                requestSender.sendRequest(new AbstractEventSender.EventCallback() {
                    @Override
                    public void onMessage(RequestStatus status, ProtocolMessage message, ByteBuffer buffer) {
                        onResubscriptionResponse(status, message, buffer, topicMapToPendingTopic);
                    }
                }, context, ri, null, (short) 1216, 0L, SessionUtil.primaryTransport,
                SessionUtil.secondaryTransport, sendWithList, true, false, 0L);

                    ri.getResubscriptionList().clear();
                }
            }
        }

        if (!duplicates.isEmpty()) {
            // The recursion ends because the first subscription of each call never lands in
            // duplicates, so each call's list is shorter.
            sendResubscriptionRequests(duplicates, registry, context, sendWithList);
        }
    }

    /**
     * Throws for the first unknown correlation ID; the caller must hold lock.
     */
    private void verifySubscriptionsExist(SubscriptionList entries) throws NotFoundException {
        int size = entries.size();

        assert(Thread.holdsLock(lock));

        for (int i = 0; i < size; ++i) {
            Subscription2 sub = subscriptions.get(entries.get(i).correlationID());
            if (sub == null) {
                throw new NotFoundException("CorrelationID: " + entries.get(i).correlationID() + " not found");
            }
        }
    }

    //--- CALLBACKS ---

    private void onSubscriptionResponse(RequestStatus requestStatus, ProtocolMessage pMsg, ByteBuffer buffer, HashMap<String, ArrayList<Subscription2>> topicLookupMap) {

        // Only final, partial and failed statuses are handled, and only with both a message and a
        // buffer.
        if ((requestStatus != RequestStatus.FINAL_RESPONSE && requestStatus != RequestStatus.PARTIAL_RESPONSE && requestStatus != RequestStatus.FAILED)
                || pMsg == null || buffer == null) {
            logger.warning("Invalid subscription response");
            return;
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "Received subscription response for requestId: %1$d, result %2$s",
                    new Object[]{pMsg.getEncodedValue(), requestStatus});
        }

        assert(topicLookupMap != null);

        // For a FAILED status the buffer is not decoded; a synthetic UNKNOWN_ERROR result is
        // applied to every subscription still in topicLookupMap, failing or terminating each one.
        if (requestStatus == RequestStatus.FAILED) {
            // Just fail entries that match
            SubscriptionStatusInfo scif = new SubscriptionStatusInfo();
            scif.getResult().setSourceId(SubscriptionManager2.SUBSCRIPTIONSOURCE);
            scif.getResult().setResult(ErrorCode.UNKNOWN_ERROR);
            scif.getResult().setCategory("UNCLASSIFIED");
            scif.getResult().setResultText("Subscription request failed (mostly due to timeout)");

            ArrayList<EventImpl> responseEvents = new ArrayList<EventImpl>();

            Iterator<Entry<String, ArrayList<Subscription2>>> iter;

            synchronized (lock) {
                for (iter = topicLookupMap.entrySet().iterator(); iter.hasNext();) {
                    Entry<String, ArrayList<Subscription2>> entry = iter.next();
                    for (Subscription2 sub : entry.getValue()) {
                        processSubscribeResult(scif, sub, responseEvents);
                    }
                }

                if (!responseEvents.isEmpty()) {
                    eventQueue.dispatch(EventFactory.createBatchEvent(Event.EventType.SUBSCRIPTION_STATUS, responseEvents));
                }
            }
            return;
        }

        SubscriptionResultContainer container = new SubscriptionResultContainer();

        final BerInput berInput = new BerInput(buffer);
        try {
            // A decode error is logged and the partly filled container is processed anyway.
            SchemaEncodeHelper.encode(berInput, container);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed to decode subscription response", e);
        }
        logger.log(Level.FINE, " --> SubscriptionResponse = %1$s", MessageFormatter.formatMessage(container));

        SubscriptionResultList unsubList = new SubscriptionResultList();
        ArrayList<Long> unsubResults = unsubList.getResults();
        ArrayList<SubscriptionStatusInfo> results = container.getSubscriptionResults();

        ArrayList<EventImpl> responseEvents = new ArrayList<EventImpl>(results.size());

        synchronized (lock) {
            for (SubscriptionStatusInfo result : results) {
                Subscription2 sub = null;
                // Several subscriptions can share a topic; each result takes the last one in the
                // list, and the key is dropped once its list is empty. Example: A then B on topic
                // T: the first result for T goes to B, the second to A, and a third finds nothing.
                ArrayList<Subscription2> subscriptionList = topicLookupMap.get(result.getTopicString());
                if (subscriptionList != null) {
                    int lastIndex = subscriptionList.size();
                    sub = lastIndex > 0 ? subscriptionList.remove(lastIndex - 1) : null;
                    if (subscriptionList.size() <= 0) {
                        topicLookupMap.remove(result.getTopicString());
                    }
                }
                // A result with no waiting subscription has its handle unsubscribed.
                if (sub == null) {
                    logger.log(Level.FINE, "Subscription result for unknown topic: %1$s", result.getTopicString());
                    unsubResults.add(result.getSubscriptionHandle());
                    continue;
                }

                int status = processSubscribeResult(result, sub, responseEvents);

                // processSubscribeResult returns -1 for a cancelled subscription and -2 when
                // registration fails, and both handles are unsubscribed; a failure result returns
                // 0 and is not.
                if (status != 0) {
                    unsubResults.add(result.getSubscriptionHandle());
                }
            }

            if (!responseEvents.isEmpty()) {
                eventQueue.dispatch(EventFactory.createBatchEvent(Event.EventType.SUBSCRIPTION_STATUS, responseEvents));
            }
        }

        // Unsubscribe results that could not be matched or registered
        if (!unsubResults.isEmpty()) {
            // Sent with SessionUtil.sessionPeers as the send-with list, after the lock is
            // released.
            sendUnsubscribe(unsubList, SessionUtil.sessionPeers);
        }
    }

    /**
     * Reports a failure for every non-cancelled subscription and removes it from the map, then
     * notifies each observer outside the lock. The event names the subscription's service name,
     * not its topic; registry only selects where the batch is logged, and every caller here passes
     * null.
     */
    private void terminateSubscriptions(
            String responseErrorSource,
            int responseErrorCode,
            String category,
            String errMsg, String errDescription,
            List<Subscription2> subList,
            AsyncLogger registry) {

        ArrayList<Subscription2> toFail = new ArrayList<Subscription2>();
        ArrayList<EventImpl> errorEvents = new ArrayList<EventImpl>(subList.size());

        synchronized (lock) {
            for (Subscription2 sub : subList) {
                if (sub.getState() == SubscriptionState.CANCELLED) {
                    continue;
                }
                EventImpl error = AdminEventsUtil.createSubscriptionFailureEvent(
                        session, responseErrorSource, responseErrorCode,
                        category, errMsg, errDescription, null,
                        sub.getCorrelationId(), sub.getServiceName());
                if (error != null) {
                    errorEvents.add(error);
                }
                subscriptions.remove(sub.getCorrelationId());
                toFail.add(sub);
            }
        }

        for (Subscription2 sub : toFail) {
            sub.getListener().onCorrelation(sub.getCorrelationId());
        }

        if (!errorEvents.isEmpty()) {
            EventBase event = EventFactory.createBatchEvent(Event.EventType.SUBSCRIPTION_STATUS, errorEvents);
            AsyncMessageLogger.logEvent(registry, event);

            eventQueue.dispatch(event);
        }
    }

    /**
     * Only final and partial statuses are handled, so a failed resubscription request produces no
     * event; each result is matched by topic string through the map built in
     * sendResubscriptionRequests.
     */
    private void onResubscriptionResponse(RequestStatus requestStatus, ProtocolMessage pMsg, ByteBuffer buffer, HashMap<String, Subscription2> topicMapToPendingTopic) {
        if ((requestStatus != RequestStatus.FINAL_RESPONSE && requestStatus != RequestStatus.PARTIAL_RESPONSE)
                || pMsg == null || buffer == null) {
            logger.warning("Invalid resubscription response");
            return;
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "Received resubscription response for requestId: %1$d, result %2$s",
                    new Object[]{pMsg.getEncodedValue(), requestStatus});
        }

        ArrayList<EventImpl> responseEvents;

        ResubscriptionAttributes ra = new ResubscriptionAttributes();

        final BerInput berInput = new BerInput(buffer);
        try {
            SchemaEncodeHelper.encode(berInput, ra);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed to decode subscription response", e);
        }
        logger.log(Level.FINE, " --> ResubscriptionResponse = %1$s", MessageFormatter.formatMessage(ra));

        ArrayList<com.zentaro.blpapi.impl.SubscriptionStatusInfo> results = ra.getResubscriptionResults();

        responseEvents = new ArrayList<EventImpl>(results.size());

        synchronized (lock) {
            for (SubscriptionStatusInfo result: results) {
                // Removing the entry means a repeated topic in a later response finds no
                // subscription.
                Subscription2 subscription = topicMapToPendingTopic.remove(result.getTopicString());

                assert(subscription != null);

                processResubscribeResult(result, subscription, responseEvents);
            }

            if (!responseEvents.isEmpty()) {
                eventQueue.dispatch(EventFactory.createBatchEvent(Event.EventType.SUBSCRIPTION_STATUS, responseEvents));
            }
        }
    }

    private void onUnsubscriptionResponse(RequestStatus requestStatus,ProtocolMessage pMsg, ByteBuffer buffer) {
        // unsubscription responses need no handling
    }

    /**
     * Applies one subscribe result under the lock and returns -1 for a cancelled subscription, -2
     * when the handle registry rejects the stream ids, else 0. A failed result removes the
     * subscription and reports it terminated if it was SUBSCRIBED, failed otherwise. A success
     * registers the stream ids, stores the handle, reports started on the first success only, then
     * sends the next queued topic.
     */
    private int processSubscribeResult(SubscriptionStatusInfo result, Subscription2 sub, ArrayList<EventImpl> responseEvents) {
        if (sub.getState() == SubscriptionState.CANCELLED) {
            return -1;
        }

        assert(Thread.holdsLock(lock));

        CorrelationID cid = sub.getCorrelationId();

        EventImpl err = null;
        SubscriptionFailureInfo failure = result.getResult();
        ErrorCode resultCode = failure.getResult();
        if (resultCode != ErrorCode.SUCCESS) {
            logger.log(Level.FINE, "Subscription failed - resultcode: %1$s", resultCode);

            Subscription2 found = subscriptions.remove(cid);
            if (found != null) {
                assert(found == sub);
                // Setting CANCELLED here makes a later stream loss or cancel skip this
                // subscription.
                if (found.getAndSetState(SubscriptionState.CANCELLED) == SubscriptionState.SUBSCRIBED) {
                    // The numeric result code, when present, is used in place of the enum's
                    // integer value.
                    err = AdminEventsUtil.createSubscriptionStatusEvent(session,
                            subscriptionTerminatedName,
                            failure.getSourceId(),
                            failure.getResultCode() != null ? failure.getResultCode().intValue() : failure.getResult().toInt(),
                            failure.getCategory() != null ? failure.getCategory() : "",
                            failure.getResultText(),
                            failure.getSubcategory(),
                            sub.getCorrelationId(),
                            sub.getTopicName()
                            );
                } else {
                    err = AdminEventsUtil.createSubscriptionFailureEvent(session,
                            failure, cid, sub.getTopicName());
                }

                sub.getListener().onCorrelation(sub.getCorrelationId());
            }
        } else {
            logger.log(Level.FINEST, "Subscribe succeeded for: %1$s", sub.getTopicName());

            ArrayList<Long> streamIds = result.getAlternateSubscriptionStreamIds();
            ArrayList<Long> idList;
            // Alternate stream ids, when present, replace the single stream id; otherwise the one
            // id is wrapped in a list.
            if (!streamIds.isEmpty()) {
                idList = streamIds;
            } else {
                idList = new ArrayList<Long>(1);
                idList.add(Long.valueOf(result.getSubscriptionStreamId()));
            }

            // The state is set before registration, so it stays SUBSCRIBED even when register
            // fails and -2 is returned.
            SubscriptionState oldState = sub.getAndSetState(SubscriptionState.SUBSCRIBED);

            if (subscriptionIds.register(sub.getIdentity(), idList) != 0) {
                return -2;
            }

            sub.setHandle(result.getSubscriptionHandle());

            // A repeated success on an already SUBSCRIBED subscription updates registration and
            // handle but sends no second started event.
            if (oldState != SubscriptionState.SUBSCRIBED) {
                err = AdminEventsUtil.createSubscriptionStartedEvent(session,
                        failure, cid, sub.getTopicName());
            }

            if (sub.hasPendingTopics()) {
                resubscribeSingle(sub);
            }
        }

        // The event is queued for the batch dispatch and also passed to the registry's message
        // logger.
        if (err != null) {
           responseEvents.add(err);

           AsyncMessageLogger.logMessage(sub.getRegistry().getMessageLogger(), err);
        }

        return 0;
    }

    /**
     * Applies one resubscribe result. A failure reports a failed resubscription with the pending
     * topic's priority and keeps the old topic, handle and registration. A success moves the
     * subscription to the pending topic, stores the new handle, moves the stream registrations to
     * the new identity and reports started with that priority. Either way the next queued topic,
     * if any, is sent.
     */
    private void processResubscribeResult(
            SubscriptionStatusInfo result,
            Subscription2 sub,
            ArrayList<EventImpl> responseEvents) {
        if (sub.getState() == SubscriptionState.CANCELLED) {
            return;
        }

        assert(Thread.holdsLock(lock));

        EventImpl err = null;

        SessionRequest resolutionPending = sub.getPendingTopic();

        CorrelationID cid = sub.getCorrelationId();
        SubscriptionFailureInfo failure = result.getResult();
        ErrorCode resultCode = failure.getResult();
        if (resultCode != ErrorCode.SUCCESS) {
            logger.log(Level.FINE, "Resubscription failed - resultcode: %1$s", resultCode);
            err = AdminEventsUtil.createSubscriptionFailureEvent(session,
                    failure, cid,
                    TopicNameParser.getPathWithoutService(result.getTopicString()),
                    resolutionPending.getPriority());
         } else {
            logger.log(Level.FINEST, "Subscribe succeeded for: %1$s", sub.getTopicName());
            // The identity is read before setTopic replaces the subscription's topic, so
            // reregister can move the stream registrations from the old identity to the new one.
            Tick registerHandle = sub.getIdentity();

            // Set pending state, take resolution result, update handle map
            sub.setTopic(resolutionPending);

            long newHandle = result.getSubscriptionHandle();
            ArrayList<Long> idList;
            ArrayList<Long> resubscriptionIds = result.getAlternateSubscriptionStreamIds();
            // Same stream id choice as in processSubscribeResult: alternates when present,
            // otherwise the single id.
            if (resubscriptionIds.size() > 0) {
                idList = resubscriptionIds;
            } else {
                idList = new ArrayList<Long>(1);
                idList.add(Long.valueOf(result.getSubscriptionStreamId()));
            }

            sub.setHandle(newHandle);

            subscriptionIds.reregister(registerHandle, sub.getIdentity(), idList);

            err = AdminEventsUtil.createSubscriptionStartedEvent(session,
                    failure, cid, sub.getTopicName(), resolutionPending.getPriority());
        }

        // A null event is only logged as a warning; the queued-topic check below still runs.
        if (err != null) {
            responseEvents.add(err);

            AsyncMessageLogger.logMessage(sub.getRegistry().getMessageLogger(), err);
        } else {
            logger.warning("Failed to create subscription status admin event");
        }

        if (sub.hasPendingTopics()) {
            resubscribeSingle(sub);
        }
    }

    //------ FIELDS ------
    private static class ServiceTopicKey {
        /**
         * Failover's grouping key: source is compared by identity and topic by equals, and
         * failover fills topic with the user label. hashCode adds both hashes, using 0 for null,
         * so an identical source and equal string always hash alike.
         */
        public RequestContext source;
        public String topic;

        public ServiceTopicKey(RequestContext source, String topic3) {
            super();
            this.source = source;
            this.topic = topic3;
        }

        @Override
        public int hashCode() {
            return (source == null?0:source.hashCode())
                    + (topic == null ? 0 : topic.hashCode());
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ServiceTopicKey) {
                return (source == ((ServiceTopicKey)obj).source
                        && (topic == null ? null == ((ServiceTopicKey)obj).topic
                        : topic.equals(((ServiceTopicKey)obj).topic)));
            }

            return false;
        }
    }

    /**
     * Source id written into the synthetic result used when a subscribe request fails.
     */
    private static final String SUBSCRIPTIONSOURCE = "SubscriptionManager";

    private static final Name subscriptionTerminatedName = Name.getName("SubscriptionTerminated");
    private static final Name subscriptionFailureName = Name.getName("SubscriptionFailure");
    /**
     * Event-definition property whose value onAdminMessage maps to an event type.
     */
    private static final Name  categoryMappingName    = Name.getName("categoryMapping");

    /**
     * Sentinel context, compared only by identity, standing in for a subscription without service
     * info in the resubscribe maps.
     */
    private static RequestContext unknownServiceKey = new RequestContext(-1);
}
