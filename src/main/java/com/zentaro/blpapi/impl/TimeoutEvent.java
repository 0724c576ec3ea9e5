/*
 * A TIMEOUT event that always reports itself valid and whose createIterator returns null.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Event;

final class TimeoutEvent extends TypedEvent {

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public SubscriptionIterator createIterator() {
        return null;
    }

    public TimeoutEvent() {
        super(Event.EventType.TIMEOUT);
    }
}
