package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class cd implements EventQueue {
    private LinkedBlockingQueue<EventBase> mr;
    private HashMap<CorrelationID, CancelCallback> mq = new HashMap<CorrelationID, CancelCallback>();
    
    public cd() {

        this(512);
    }
    
    public cd(int initialCapacity) {
        
        // The queue is bounded, 512 by default, so dispatch blocks while it is full.
        mr = new LinkedBlockingQueue<EventBase>(initialCapacity);
    }
    
    public Event tryNextEvent() {

        return mr.poll();
    }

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
            e = mr.take();
        }
        else {
            e = mr.poll(timeout, TimeUnit.MILLISECONDS);
            if (e == null) {
                return EventFactory.getTimeoutEvent();
            }
        }
        
        return e;
    }

    /**
     * Empties the queue before taking the lock. It then cancels every registered callback with its
     * own id and forgets all of them.
     */
    public void purge() {
        mr.clear();
        synchronized (this) {
            for (Map.Entry<CorrelationID, CancelCallback> e : 
                            mq.entrySet()) { 
                e.getValue().cancel(e.getKey());
            }
            mq.clear();
        }
    }

    public void subscribe(CorrelationID id, CancelCallback callback) {
        synchronized (this) {
            mq.put(id, callback);        
        }
    }
    
    public void unsubscribe(CorrelationID id) {
        synchronized (this) {
            mq.remove(id);            
        }
    }

    // blocks until the event is queued, retrying when interrupted
    public void dispatch(EventBase event) {
        // Each InterruptedException is discarded, so the interrupt status of the thread stays
        // cleared.
        boolean done = false;
        while (!done) {
            try {
                mr.put(event);
                done = true;
            } catch(InterruptedException e) {
            }
        }
    }
}
