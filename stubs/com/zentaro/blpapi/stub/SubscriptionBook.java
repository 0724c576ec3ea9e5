/*
 * Part of the stand-in for the market-data server, for tests on this machine only: the real
 * server cannot be had here.
 */
package com.zentaro.blpapi.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Who is subscribed to what, over every connection of a server: by topic, the subscribers a
 * tick of that topic goes to, and by connection and handle, the subscription an unsubscribe or
 * resubscribe names. Topics are full topic strings without their query ("//blp/mktdata/ticker/IBM
 * US Equity"). Callers that read a list and send on it hold the book's monitor meanwhile.
 */
public final class SubscriptionBook {

    /** One subscription of one connection. */
    public static final class Subscriber {
        private final StandInConnection connection;
        private final long handle;
        private String topic;
        private long streamId;
        private List<String> fields;

        Subscriber(StandInConnection connection, long handle, String topic, long streamId,
                List<String> fields) {
            this.connection = connection;
            this.handle = handle;
            this.topic = topic;
            this.streamId = streamId;
            this.fields = fields;
        }

        public StandInConnection getConnection() {
            return connection;
        }

        /** What the client names the subscription by in unsubscribe and resubscribe. */
        public long getHandle() {
            return handle;
        }

        public String getTopic() {
            return topic;
        }

        /** The id data ticks of this subscription carry. */
        public long getStreamId() {
            return streamId;
        }

        /** The fields subscribed to; empty for every field the topic has. */
        public List<String> getFields() {
            return fields;
        }
    }

    private final Map<String, List<Subscriber>> byTopic = new HashMap<String, List<Subscriber>>();
    private final Map<StandInConnection, Map<Long, Subscriber>> byConnection =
            new HashMap<StandInConnection, Map<Long, Subscriber>>();
    /**
     * Handles and stream ids are unique over the server, and over its books (the subscriptions of
     * //blp/mktdata and those of providers' services go to one connection under one set of ids).
     */
    private static final AtomicLong lastId = new AtomicLong();

    /** Adds a subscription with a new handle and stream id. */
    public synchronized Subscriber add(StandInConnection connection, String topic,
            List<String> fields) {
        long id = lastId.incrementAndGet();
        Subscriber subscriber = new Subscriber(connection, id, topic, id, fields);
        list(topic).add(subscriber);
        Map<Long, Subscriber> handles = byConnection.get(connection);
        if (handles == null) {
            handles = new HashMap<Long, Subscriber>();
            byConnection.put(connection, handles);
        }
        handles.put(id, subscriber);
        return subscriber;
    }

    /** The subscription of a connection by handle, or null. */
    public synchronized Subscriber find(StandInConnection connection, long handle) {
        Map<Long, Subscriber> handles = byConnection.get(connection);
        return handles == null ? null : handles.get(handle);
    }

    /**
     * Points a subscription at a new topic and fields, under a new stream id; ticks of the old
     * stream stop.
     */
    public synchronized void change(Subscriber subscriber, String topic, List<String> fields) {
        unlist(subscriber);
        subscriber.topic = topic;
        subscriber.fields = fields;
        subscriber.streamId = lastId.incrementAndGet();
        list(topic).add(subscriber);
    }

    /** Removes a subscription of a connection by handle; returns it, or null. */
    public synchronized Subscriber remove(StandInConnection connection, long handle) {
        Map<Long, Subscriber> handles = byConnection.get(connection);
        Subscriber subscriber = handles == null ? null : handles.remove(handle);
        if (subscriber != null) {
            unlist(subscriber);
            if (handles.isEmpty()) {
                byConnection.remove(connection);
            }
        }
        return subscriber;
    }

    /** Removes every subscription of a connection, for one that went away. */
    public synchronized void removeAll(StandInConnection connection) {
        Map<Long, Subscriber> handles = byConnection.remove(connection);
        if (handles != null) {
            for (Subscriber subscriber : handles.values()) {
                unlist(subscriber);
            }
        }
    }

    /** The subscribers of a topic, over every connection. */
    public synchronized List<Subscriber> subscribers(String topic) {
        List<Subscriber> list = byTopic.get(topic);
        return list == null ? Collections.<Subscriber>emptyList()
                : new ArrayList<Subscriber>(list);
    }

    /** The topics that have subscribers. */
    public synchronized List<String> topics() {
        return new ArrayList<String>(byTopic.keySet());
    }

    public synchronized boolean isEmpty() {
        return byTopic.isEmpty();
    }

    private List<Subscriber> list(String topic) {
        List<Subscriber> list = byTopic.get(topic);
        if (list == null) {
            list = new ArrayList<Subscriber>();
            byTopic.put(topic, list);
        }
        return list;
    }

    private void unlist(Subscriber subscriber) {
        List<Subscriber> list = byTopic.get(subscriber.topic);
        if (list != null) {
            list.remove(subscriber);
            if (list.isEmpty()) {
                byTopic.remove(subscriber.topic);
            }
        }
    }
}
