/*
 * Tracks one subscription: its current topic request, a FIFO of topics queued for later, a
 * lifecycle state, the service info, a listener and a numeric handle. Most getters read through to
 * the current SessionRequest, so setTopic changes what they all return. The state sits in an
 * AtomicReference so competing threads can move it with getAndSetState or compareAndSetState
 * without a lock.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

public final class Subscription2 {

    public enum SubscriptionState {
        SUBSCRIBING(0),
        WAITING_FOR_MESSAGES(1),
        SUBSCRIBED(2),
        CANCELLED(3),
        RESUBSCRIBING(4);

        /**
         * A numeric code for each state, 0 to 4 in declaration order.
         */
        int value;

        SubscriptionState(int value) {
            this.value = value;
        }
    }

    private SessionRequest                  subscriptionTopic;
    private Queue<SessionRequest>           pendingTopics;
    private AtomicReference<SubscriptionState> state;
    private RequestContext                  serviceInfo;
    private CorrelationObserver                      listener;
    /**
     * Starts at -1 and changes only through setHandle.
     */
    private long                            handle;

    public Subscription2(
            String                  subscriptionKey,
            String                  subscriptionString,
            String                  serviceName,
            CorrelationID                    correlationId,
            RequestMessage                      registry,
            RequestContext        serviceInfo,
            String                  subscriptionIdentityKey,
            CorrelationObserver    listener) {
        // The first topic keys its Tick on subscriptionKey, while topics from addTopic key theirs
        // on the path parsed from the topic string.
        this.subscriptionTopic =
                new SessionRequest(
                        new Tick(correlationId, subscriptionKey, registry),
                        subscriptionString, serviceName, subscriptionIdentityKey, null);
        this.pendingTopics = new LinkedList<SessionRequest>();
        // A new subscription begins in SUBSCRIBING.
        this.state = new AtomicReference<SubscriptionState>(
                SubscriptionState.SUBSCRIBING);
        this.serviceInfo = serviceInfo;
        this.listener = listener;
        this.handle = -1;
    }

    public String getTopicName() {
        return subscriptionTopic.getSessionId();
    }

    public String getServiceName() {
        return subscriptionTopic.getServiceName();
    }

    public CorrelationID getCorrelationId() {
        return subscriptionTopic.getCorrelationId();
    }

    public SubscriptionState getState() {
        return state.get();
    }

    public RequestMessage getRegistry() {
        return subscriptionTopic.getRequestMessage();
    }

    public RequestContext getServiceInfo() {
        return serviceInfo;
    }

    public String getUserLabel() {
        return subscriptionTopic.getUserLabel();
    }

    public CorrelationObserver getListener() {
        return listener;
    }

    public SubscriptionState getAndSetState(SubscriptionState newState) {
        return state.getAndSet(newState);
    }

    public boolean compareAndSetState(SubscriptionState oldState,
            SubscriptionState newState) {
        // Returns false and leaves the state alone when another thread has already moved it away
        // from oldState, so only one of several racing transitions wins.
        return state.compareAndSet(oldState, newState);
    }

    public void setRegistry(RequestMessage registry) {
        // Hands the registry to the current topic's submit; a later setTopic replaces that topic,
        // and the new one carries the registry given to addTopic.
        subscriptionTopic.submit(registry);
    }

    public long getHandle() {
        return handle;
    }

    public void setHandle(long handle) {
        this.handle = handle;
    }

    public SessionRequest addTopic(
            String          topicKey,
            RequestMessage     registry,
            String          topicString,
            String          topicServiceName,
            String          label,
            Integer         priority) {

        // Every added topic shares the subscription's correlation id, and its Tick uses the topic
        // string with the service part removed.
        SessionRequest topic = new SessionRequest(
                new Tick(getCorrelationId(),
                              TopicNameParser.getPathWithoutService(topicString),
                              registry),
                topicString, topicServiceName, label, priority);

        // Only queued here; the topic becomes current only when it is passed to setTopic.
        pendingTopics.add(topic);

        return topic;
    }

    public String getTopicKey() {
        return subscriptionTopic.getRequestType();
    }

    public Tick getIdentity() {
        return subscriptionTopic.getConnection();
    }

    public SessionRequest peekPendingTopic() {
        return pendingTopics.peek();
    }

    /**
     * Removes and returns the head, or null when the queue is empty; peekPendingTopic looks at it
     * without removing it.
     */
    public SessionRequest getPendingTopic() {
        return pendingTopics.poll();
    }

    public boolean hasPendingTopics() {
        return !pendingTopics.isEmpty();
    }

    public void setTopic(SessionRequest topic) {
        subscriptionTopic = topic;
    }
}
