/*
 * Creates TopicImpl objects, drawing ids from an atomic counter that counts down from the session
 * id.
 */
package com.zentaro.blpapi.impl;

import java.util.concurrent.atomic.AtomicLong;

class TopicFactory {
    private AtomicLong sequence;
    
    /**
     * decrementAndGet keeps ids distinct across threads. With a session id of 100, the first two
     * ids are 99 and 98.
     */
    private long nextId() {
        return sequence.decrementAndGet();
    }
    
    public TopicFactory(long sessionId) {
        this.sequence = new AtomicLong(sessionId);
    }
    
    public TopicImpl createTopic(String topic, String serviceName, RequestMessage receiver) {
        return createTopic(topic, serviceName, nextId(), receiver);
    }
    
    /**
     * Uses the given id and leaves the counter untouched.
     */
    public TopicImpl createTopic(String topic, String serviceName, long id, RequestMessage receiver) {
        return new TopicImpl(topic, serviceName, id, receiver);
    }
}
