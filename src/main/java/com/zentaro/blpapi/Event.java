package com.zentaro.blpapi;

import java.util.Iterator;

/**
 * A typed container of messages, as returned by nextEvent or handed to an EventHandler.
 */
public abstract class Event implements Iterable<Message> {
    /**
     * The kinds of event. index() is dense in [0, count()), so it can index a list of handler
     * slots.
     */
    public enum EventType {
        /**
         * index() is the ordinal, so reordering or inserting constants shifts every index a slot
         * list was built on.
         */
        ADMIN,
        SESSION_STATUS,
        SUBSCRIPTION_STATUS,
        REQUEST_STATUS,
        RESPONSE,
        PARTIAL_RESPONSE,
        SUBSCRIPTION_DATA,
        SERVICE_STATUS,
        TIMEOUT,
        AUTHORIZATION_STATUS,
        RESOLUTION_STATUS,
        TOPIC_STATUS,
        TOKEN_STATUS,
        REQUEST;

        public static int count() {
            return values().length;
        }

        public int index() {
            return ordinal();
        }
    }

    protected Event() {
    }

    public abstract EventType eventType();

    public abstract boolean isValid();

    public abstract MessageIterator messageIterator();

    /**
     * Lets an event be used directly in a for-each loop over its messages.
     */
    public Iterator<Message> iterator() {
        return messageIterator();
    }
}
