/*
 * A queue of events: callers take the next event with or without blocking or a timeout, purge it,
 * dispatch events, and register cancel callbacks per correlation id.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;

public interface EventQueue {
    public Event tryNextEvent();
    public Event nextEvent() throws InterruptedException;
    public Event nextEvent(long timeoutMilliSeconds) throws InterruptedException;
    public void purge();
    public void subscribe(CorrelationID cid, CancelCallback callback);
    public void unsubscribe(CorrelationID cid);
    public void dispatch(final EventBase e);
}
