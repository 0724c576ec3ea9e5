package com.zentaro.blpapi;

import com.zentaro.blpapi.impl.EventImpl;

/**
 * Public wrapper over the implementation topic list; statuses cross the boundary as enum ordinals,
 * so the order of Status constants must not change.
 */
public class TopicList {

    public enum Status {
        /**
         * The topic is not created.
         */
        NOT_CREATED,
        /**
         * The topic is created.
         */
        CREATED,
            /**
             * Topic creation failed.
             */
        FAILURE;

        /**
         * Ordinals other than the first two fall through to FAILURE; the assert flags unexpected
         * values only when assertions are enabled, otherwise they silently become FAILURE.
         */
        static Status fromOrdinal(int ordinal) {
            if (ordinal == NOT_CREATED.ordinal()) {
                return NOT_CREATED;
            } else if (ordinal == CREATED.ordinal()) {
                return CREATED;
            }
            assert (FAILURE.ordinal() == ordinal);
            return FAILURE;
        }
    };

    private static final Name topicSubscribedName = Name
            .getName("TopicSubscribed");
    private static final Name resolutionSuccessName = Name
            .getName("ResolutionSuccess");
    private static final Name topicElementName = Name.getName("topic");
    private static final Name resolvedTopicElementName = Name
            .getName("resolvedTopic");

    private com.zentaro.blpapi.impl.TopicListImpl impl;

    /**
     * Constructs an empty TopicList
     */
    public TopicList() {
        // New entries start with the NOT_CREATED ordinal, so the implementation's initial status
        // decodes to NOT_CREATED.
        impl = new com.zentaro.blpapi.impl.TopicListImpl(
                Status.NOT_CREATED.ordinal());
    }

    /**
     * Adds specified topic with a new correlationId to this topic list.
     */
    public void add(String topic) {
        add(topic, new CorrelationID());
    }

    /**
     * Adds specified topic and correlationID to existing list.
     * 
     * Throws IllegalArgumentException if topic or correlationId are null or if
     * topic URI string is not a valid topic.
     */
    public void add(String topic, CorrelationID correlationId) {
        if (topic == null || correlationId == null) {
            throw new IllegalArgumentException("Null arguments");
        }
        if (!isValidTopic(topic)) {
            throw new IllegalArgumentException("Invalid topic string");
        }
        impl.add(topic, correlationId);
    }

    // Check whether a topic is valid.
    private boolean isValidTopic(String topic) {
        // Accepts strings shaped like "//a/b/c" with an optional query, such as
        // "//svc/ns/topic?x=1&y=2"; each of the first two segments must be non-empty and
        // slash-free, and the path runs up to the first question mark.
        return topic.matches("//[^/]+/[^/]+/[^?]+(\\?[^&]+(&[^&]+)*)?");
    }

    /**
     * Add an entry into this topic list from the message 'message' with a new
     * correlationId.
     */
    public void add(Message message) {
        add(message, new CorrelationID());
    }

    /**
     * Add an entry into this topic list from a TopicSubscribed or
     * ResolutionSuccess message, using the specified 'correlationId'.
     * 
     * It throws IllegalArgumentException if the message is of any other type.
     */
    public void add(Message message, CorrelationID correlationId) {
        // Only TopicSubscribed and ResolutionSuccess messages are accepted; the topic is read from
        // "topic" or "resolvedTopic" respectively, and the message's sequence number is stored
        // with the entry.
        Name mtype = message.asElement().name();
        if (mtype.equals(topicSubscribedName)) {
            // The cast to EventImpl assumes every Message given here is the library's own
            // implementation; any other Message class raises ClassCastException.
            impl.addEntry(message.getElementAsString(topicElementName),
                    correlationId,
                    ((EventImpl) message).getSequenceNumber());
            return;
        } else if (mtype.equals(resolutionSuccessName)) {
            impl.addEntry(
                    message.getElementAsString(resolvedTopicElementName),
                    correlationId,
                    ((EventImpl) message).getSequenceNumber());
            return;
        }
        throw new IllegalArgumentException(
                "Invalid message to add into topic list");
    }

    /**
     * Get the CorrelationID for the specified index in this list.
     */
    public CorrelationID correlationIdAt(int index) {
        return impl.getCorrelationIdAt(index);
    }

    /**
     * Get the topicString from the list identified by
     * 'correlationId'.
     */
    public String topicString(CorrelationID correlationId) {
        return impl.getTopic(correlationId);
    }

    /**
     * Get the topic String for the specified index in this list.
     */
    public String topicStringAt(int index) {
        return impl.getTopicAt(index);
    }

    /**
     * Get the Status of the topic identified by the specified 'correlationId'.
     */
    public Status status(CorrelationID correlationId) {
        // Status lookups go through fromOrdinal, so the implementation must return only the three
        // known ordinals.
        return Status.fromOrdinal(impl.getStatus2(correlationId));
    }

    /**
     * Get the Status of the topic for the specified index in this list.
     */
    public Status statusAt(int index) {
        return Status.fromOrdinal(impl.getStatusAt(index));
    }

    /**
     * Get the message associated with the topic identified by the specified
     * 'correlationId'.
     */
    public Message message(CorrelationID correlationId) {
        return impl.getResolution(correlationId);
    }

    /**
     * Get the message associated with the topic at the specified index in this
     * list.
     */
    public Message messageAt(int index) {
        return impl.getResolutionAt(index);
    }

    /**
     * Get the size of this topic list.
     */
    public int size() {
        return impl.size();
    }

    /**
     * Package-private access for session code that sends this list to the implementation.
     */
    com.zentaro.blpapi.impl.TopicListImpl getImpl() {
        return impl;
    }
}
