/*
 * Buffers events in a bounded blocking queue. dispatch adds events and waits while the queue is
 * full. Consumers take events with tryNextEvent, which never waits, or with nextEvent, which waits
 * with or without a timeout. A map from correlation id to cancel callback records subscriptions,
 * and purge drops the queued events and then cancels and forgets every recorded subscription. The
 * map is guarded by this object's lock, while the queue relies on its own thread safety.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BlockingEventQueue implements EventQueue {
    private LinkedBlockingQueue<EventBase> queue;
    private HashMap<CorrelationID, CancelCallback> cancelCallbacks = new HashMap<CorrelationID, CancelCallback>();
    
    public BlockingEventQueue() {

        this(512);
    }
    
    public BlockingEventQueue(int initialCapacity) {
        
        // The queue is bounded, 512 by default, so dispatch blocks while it is full.
        queue = new LinkedBlockingQueue<EventBase>(initialCapacity);
    }
    
    /**
     * Returns null at once when no event is queued.
     */
    public Event tryNextEvent() {

        return queue.poll();
    }

    /**
     * Waits with no limit, because a timeout of 0 means no timeout.
     */
    public Event nextEvent() throws InterruptedException {

        return nextEvent(0);
    }

    /**
     * A timeout of zero or less waits with no limit. When a positive timeout expires, this returns
     * EventFactory.getTimeoutEvent() rather than null.
     */
    public Event nextEvent(long timeout) throws InterruptedException {

        Event e = null;
        if (timeout <= 0) {
            e = queue.take();
        }
        else {
            e = queue.poll(timeout, TimeUnit.MILLISECONDS);
            if (e == null) {
                return EventFactory.getTimeoutEvent();
            }
        }
        
        return e;
    }

    public void purge() {
        // Events are cleared before the lock is taken, so an event dispatched in between survives
        // the purge.
        queue.clear();
        synchronized (this) {
            for (Map.Entry<CorrelationID, CancelCallback> e : 
                            cancelCallbacks.entrySet()) { 
                e.getValue().cancel(e.getKey());
            }
            cancelCallbacks.clear();
        }
    }

    /**
     * Subscribing again with the same id replaces the earlier callback.
     */
    public void subscribe(CorrelationID id, CancelCallback callback) {
        synchronized (this) {
            cancelCallbacks.put(id, callback);        
        }
    }
    
    public void unsubscribe(CorrelationID id) {
        synchronized (this) {
            cancelCallbacks.remove(id);            
        }
    }

    // blocks until the event is queued, retrying when interrupted
    public void dispatch(EventBase event) {
        boolean done = false;
        while (!done) {
            try {
                // An interrupt only leads to another put attempt, so this returns only once the
                // event is in the queue.
                queue.put(event);
                done = true;
            } catch(InterruptedException e) {
            }
        }
    }
}
