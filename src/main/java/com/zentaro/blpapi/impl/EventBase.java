package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.MessageIterator;

/**
 * Base of every event the library creates. Each kind supplies a fresh cursor over its messages,
 * and messageIterator walks one such cursor.
 */
public abstract class EventBase extends Event {

    protected EventBase() {
    }

    protected abstract SubscriptionIterator createIterator();

    /**
     * Each call wraps a new cursor from createIterator.
     */
    @Override
    public MessageIterator messageIterator() {
        return new MessageIterator(createIterator());
    }
}
