/*
 * Walks the subscriptions of one session through a native cursor and exposes it as hasNext/next.
 * next copies the cursor's current string, correlation ID and status into a Subscription before
 * advancing, so each call returns the entry it just checked. An exhausted cursor makes next throw
 * NoSuchElementException.
 */
package com.zentaro.blpapi;

import com.zentaro.blpapi.impl.SessionImpl;
import com.zentaro.blpapi.impl.SubscriptionIteratorImpl;

import java.util.NoSuchElementException;

public class SubscriptionIterator {
    
    private SubscriptionIteratorImpl nativeIterator;

    SubscriptionIterator(SessionImpl session) {    
        nativeIterator = new SubscriptionIteratorImpl(session);
    }

    public boolean hasNext() {
        return nativeIterator.isValid();
    }

    public Subscription next() { 
        if (!nativeIterator.isValid()) {
            throw new NoSuchElementException();
        }
        Subscription subscription = new Subscription(nativeIterator.subscriptionString(),
                      nativeIterator.correlationID(), Session.SubscriptionStatus.fromValue(nativeIterator.getStatus()));
        nativeIterator.next();
        return subscription;
    }
}
