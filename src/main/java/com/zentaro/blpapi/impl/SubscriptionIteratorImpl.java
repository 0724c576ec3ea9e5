package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;

import java.util.ArrayList;
import java.util.List;

/**
 * Cursor over the subscriptions of a session. It walks a copy taken when it is created, so
 * subscriptions added or removed afterwards are not seen.
 */
public class SubscriptionIteratorImpl {
    private final List<Subscription2> subscriptions;
    private int position = 0;

    public SubscriptionIteratorImpl(SessionImpl session) {
        subscriptions = new ArrayList<Subscription2>(session.getSubscriptions());
    }

    public boolean isValid() {
        return position < subscriptions.size();
    }

    public String subscriptionString() {
        // These accessors need isValid() to be true; past the end, get throws
        // IndexOutOfBoundsException.
        return subscriptions.get(position).getServiceName();
    }

    public CorrelationID correlationID() {
        return subscriptions.get(position).getCorrelationId();
    }

    public int getStatus() {
        return subscriptions.get(position).getState().value;
    }

    public void next() {
        // There is no bound check: position may pass the end, and isValid then stays false.
        ++position;
    }
}
