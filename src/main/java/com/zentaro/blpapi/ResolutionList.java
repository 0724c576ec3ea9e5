/*
 * Collects topics paired with correlation IDs in a TopicListImpl and reads back each entry's
 * message, topic string, status and ID, either by correlation ID or by position. Status crosses
 * into the impl as an int ordinal and comes back through Status.fromOrdinal, so the enum order is
 * part of the contract. Entries built from a Message must be TopicSubscribed messages; their topic
 * element and sequence number are stored.
 */
package com.zentaro.blpapi;

import com.zentaro.blpapi.impl.EventImpl;
import com.zentaro.blpapi.impl.TopicListImpl;

public class ResolutionList {
    private final TopicListImpl resolutionImpl;
    private static final Name topicSubscribedName = Name
            .getName("TopicSubscribed");
    private static final Name topicName = Name.getName("topic");

    public ResolutionList() {
        // Seeds the impl with UNRESOLVED's ordinal, the same int scheme that fromOrdinal decodes.
        resolutionImpl = new TopicListImpl(Status.UNRESOLVED.ordinal());
    }

    // ------------------------
    // --- public interface ---
    // ------------------------

    public void add(String topic, CorrelationID correlationID) {
        resolutionImpl.add(topic, correlationID);
    }

    public void add(String topic) {
        // A topic added without an ID gets a freshly constructed CorrelationID.
        resolutionImpl.add(topic, new CorrelationID());
    }

    public Element attribute(Name attribute, CorrelationID cid) {
        // always returns null
        return null;
    }

    public Element attributeAt(Name attribute, int ix) {
        // always returns null
        return null;
    }

    public Message message(CorrelationID cid) {
        return resolutionImpl.getResolution(cid);
    }

    public Message messageAt(int ix) {
        return resolutionImpl.getResolutionAt(ix);
    }

    public CorrelationID correlationIdAt(int ix) {
        return resolutionImpl.getCorrelationIdAt(ix);
    }

    public String topicString(CorrelationID cid) {
        return resolutionImpl.getTopic(cid);
    }

    public String topicStringAt(int ix) {
        return resolutionImpl.getTopicAt(ix);
    }

    public Status status(CorrelationID cid) {
        // getStatus2 yields an int ordinal, mapped back to the enum here; statusAt does the same
        // by position.
        return Status.fromOrdinal(resolutionImpl.getStatus2(cid));
    }

    public Status statusAt(int ix) {
        return Status.fromOrdinal(resolutionImpl.getStatusAt(ix));
    }

    public void addAttribute(Name attribute) {
        // Stores only the attribute's string form, through the impl's topic-string list.
        resolutionImpl.addTopicString(attribute.toString());
    }

    public int size() {
        return resolutionImpl.size();
    }

    // -------------------------
    // --- private interface ---
    // -------------------------

    TopicListImpl getImpl() {
        // Package-private, so only classes in this package reach the underlying list.
        return resolutionImpl;
    }

    /**
     * Constant order must not change: the ints stored in the impl are these ordinals, so
     * reordering would remap every stored status.
     */
    public enum Status {
        UNRESOLVED, RESOLVED, RESOLUTION_FAILURE_BAD_SERVICE, RESOLUTION_FAILURE_SERVICE_AUTHORIZATION_FAILED, RESOLUTION_FAILURE_BAD_TOPIC, RESOLUTION_FAILURE_TOPIC_AUTHORIZATION_FAILED;

        /**
         * Tests each non-default status in turn and falls through to UNRESOLVED; an unknown value
         * such as 9 fails the assert when assertions are on and otherwise comes back as
         * UNRESOLVED.
         */
        static Status fromOrdinal(int i) {
            if (i == RESOLVED.ordinal()) {
                return RESOLVED;
            }

            if (i == RESOLUTION_FAILURE_BAD_SERVICE.ordinal()) {
                return RESOLUTION_FAILURE_BAD_SERVICE;
            }

            if (i == RESOLUTION_FAILURE_SERVICE_AUTHORIZATION_FAILED.ordinal()) {
                return RESOLUTION_FAILURE_SERVICE_AUTHORIZATION_FAILED;
            }

            if (i == RESOLUTION_FAILURE_BAD_TOPIC.ordinal()) {
                return RESOLUTION_FAILURE_BAD_TOPIC;
            }

            if (i == RESOLUTION_FAILURE_TOPIC_AUTHORIZATION_FAILED.ordinal()) {
                return RESOLUTION_FAILURE_TOPIC_AUTHORIZATION_FAILED;
            }

            assert (i == UNRESOLVED.ordinal());

            return UNRESOLVED;
        }
    };

    public void add(Message message) {
        add(message, new CorrelationID());
    }

    public void add(Message message, CorrelationID correlationId) {
        // Rejects any message whose top element is not named TopicSubscribed, before anything is
        // added to the list.
        if (!message.asElement().name().equals(topicSubscribedName)) {
            throw new IllegalArgumentException(
                    "Invalid message to add into resolution list");
        }
        // The cast to EventImpl supplies the sequence number, so a Message of another class throws
        // ClassCastException here.
        resolutionImpl.addEntry(
                message.getElementAsString(topicName),
                correlationId,
                ((EventImpl) message).getSequenceNumber());
    }
}
