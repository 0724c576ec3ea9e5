package com.zentaro.blpapi;

import com.zentaro.blpapi.impl.BlockingEventQueue;

/**
 * A queue of its own for the events of chosen requests, read with nextEvent or tryNextEvent
 * instead of the session's handler.
 */
public class EventQueue {
    /**
     * Fully qualified because that type has the same simple name as this class.
     */
    private final com.zentaro.blpapi.impl.EventQueue impl;

    public EventQueue() {
        impl = new BlockingEventQueue();
    }

    /**
     * Waits with no limit for the next event.
     */
    public Event nextEvent() throws InterruptedException {
        return impl.nextEvent();
    }

    /**
     * When the timeout expires this returns a TIMEOUT event rather than null.
     */
    public Event nextEvent(long timeoutMillis) throws InterruptedException {
        return impl.nextEvent(timeoutMillis);
    }

    /**
     * Returns null when no event is waiting.
     */
    public Event tryNextEvent() {
        return impl.tryNextEvent();
    }

    public void purge() {
        impl.purge();
    }

    /**
     * Only classes of this package can reach the underlying queue.
     */
    com.zentaro.blpapi.impl.EventQueue getImpl() {
        return impl;
    }
}
