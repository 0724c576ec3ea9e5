package com.zentaro.blpapi.impl;

/**
 * Changes to a topic's state around a failover. Callers hold the topic's lock where its
 * subscription status must not change between steps, as SubscriptionStatusUtil's callers do.
 */
final class TopicUtil {

    private TopicUtil() {
    }

    /**
     * A subscribed topic may have lost its subscribers with the connection. It stays
     * MAY_BE_SUBSCRIBED until a subscription arrives again or the expiry check unsubscribes it.
     */
    static void prepareForFailover(TopicImpl topic) {
        SubscriptionStatusUtil.markMayBeSubscribed(topic);
    }

    /**
     * Cuts the topic off its service, for a topic that could not be created again. Returns the
     * TopicUnsubscribed event when the topic was subscribed, otherwise null.
     */
    static EventImpl detach(TopicImpl topic, SchemaDefinitions schema) {
        // The service is cleared even when the topic was not subscribed and the method returns
        // null.
        topic.clearService();
        return SubscriptionStatusUtil.unsubscribeEventIfPossible(topic, schema);
    }
}
