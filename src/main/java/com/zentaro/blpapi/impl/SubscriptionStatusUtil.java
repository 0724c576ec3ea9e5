/*
 * Moves a topic between the SUBSCRIBED, MAY_BE_SUBSCRIBED and NOT_SUBSCRIBED states using
 * TopicImpl's getAndSetStatus and compareAndSetStatus. It returns a TopicSubscribed or
 * TopicUnsubscribed admin event only when the previous state makes the change worth reporting, and
 * null otherwise. Each event carries a new CorrelationID, and it carries the topic id only when
 * the topic has subscribers.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Name;

public class SubscriptionStatusUtil {
    private static final Name TOPIC_SUBSCRIBED_NAME = Name.getName("TopicSubscribed");
    private static final Name TOPIC_UNSUBSCRIBED_NAME = Name.getName("TopicUnsubscribed");

    public static EventImpl subscribeEventIfNotSubscribed(TopicImpl t, String topic, SchemaDefinitions schema) {
        EventImpl subscribeEvent = null;
        // The status becomes SUBSCRIBED whatever it was before, but an event is created only for a
        // topic that was NOT_SUBSCRIBED; going from MAY_BE_SUBSCRIBED to SUBSCRIBED is silent.
        switch (t.getAndSetStatus(TopicImpl.SubscriptionStatus.SUBSCRIBED)) {
        case SUBSCRIBED:
        case MAY_BE_SUBSCRIBED:
            break;
        case NOT_SUBSCRIBED:
            subscribeEvent = createSubscribeEvent(t, topic, schema);
            break;
        default:
            assert (false);
        }
        return subscribeEvent;
    }

    public static EventImpl unsubscribeEventIfSubscribed(TopicImpl t, SchemaDefinitions schema) {
        EventImpl unsubscribeEvent = null;
        // A topic that was already NOT_SUBSCRIBED reaches the assert; with assertions disabled,
        // this returns null.
        switch (t.getAndSetStatus(TopicImpl.SubscriptionStatus.NOT_SUBSCRIBED)) {
        case SUBSCRIBED:
        case MAY_BE_SUBSCRIBED:
            unsubscribeEvent = createUnsubscribeEvent(t, schema);
            break;
        default:
            assert (false);
        }
        return unsubscribeEvent;
    }

    public static void markMayBeSubscribed(TopicImpl t) {
        // Only a SUBSCRIBED topic is demoted; any other state is left unchanged.
        t.compareAndSetStatus(TopicImpl.SubscriptionStatus.SUBSCRIBED, TopicImpl.SubscriptionStatus.MAY_BE_SUBSCRIBED);
    }

    public static EventImpl unsubscribeEventIfMayBe(TopicImpl t, SchemaDefinitions schema) {
        // An event is created only when the topic was exactly MAY_BE_SUBSCRIBED.
        if (t.compareAndSetStatus(TopicImpl.SubscriptionStatus.MAY_BE_SUBSCRIBED, TopicImpl.SubscriptionStatus.NOT_SUBSCRIBED)) {
            return createUnsubscribeEvent(t, schema);
        }
        return null;
    }

    public static EventImpl unsubscribeEventIfPossible(TopicImpl t, SchemaDefinitions schema) {
        // Same transition as unsubscribeEventIfSubscribed, but an already unsubscribed topic
        // simply yields null without any assertion.
        switch (t.getAndSetStatus(TopicImpl.SubscriptionStatus.NOT_SUBSCRIBED)) {
        case SUBSCRIBED:
        case MAY_BE_SUBSCRIBED:
            return createUnsubscribeEvent(t, schema);
        default:
            return null;
        }
    }

    private static EventImpl createSubscribeEvent(TopicImpl t, String topic, SchemaDefinitions schema) {
        // The subscribe event uses the topic string from the caller, whereas the unsubscribe event
        // uses the topic's own name.
        return AdminEventsUtil.createTopicStatusEvent(schema, TOPIC_SUBSCRIBED_NAME, new CorrelationID(),
                                                      t.hasSubscribers() ? t.getTopicId() : null, topic);
    }

    private static EventImpl createUnsubscribeEvent(TopicImpl t, SchemaDefinitions schema) {
        return AdminEventsUtil.createTopicStatusEvent(schema, TOPIC_UNSUBSCRIBED_NAME, new CorrelationID(),
                                                      t.hasSubscribers() ? t.getTopicId() : null,
                                                      t.getTopicName());
    }
}
