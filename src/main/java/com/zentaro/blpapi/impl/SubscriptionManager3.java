/*
 * Declares subscribe, resubscribe and unsubscribe operations on topic lists or entries, each run
 * under a RequestContext. Results come back through callbacks: one per entry for subscribe, one
 * per event for resubscribe and unsubscribe, and a registered status listener. It also creates or
 * finds topic status objects by correlation value.
 */
package com.zentaro.blpapi.impl;

import java.util.ArrayList;

public interface SubscriptionManager3 {
    interface TopicEntryCallback {
        void onEntry(TopicEntry e);
    }

    interface TopicStatusCallback {
        void onTopicStatus(OperationResult reason, TopicImpl topic, Integer errorCode);
    }

    interface TopicEventCallback {
        void onTopicEvent(int isResubscribe, OperationResult reason, EventImpl event, TopicImpl primaryTopic,
                          Integer errorCode);
    }

    void subscribe(TopicListImpl tl, boolean isResolve, RequestContext op, TopicEntryCallback callback);

    void resubscribe(ArrayList<TopicEntry> l, RequestContext op, TopicEventCallback callback);

    void unsubscribe(ArrayList<TopicEntry> l, RequestContext op, TopicEventCallback callback);

    TopicImpl getOrCreateStatus(long correlationValue, String topicName);

    TopicImpl findStatus(Long correlationValue);

    void registerListener(TopicStatusCallback callback, Startable dispatcher);
}
