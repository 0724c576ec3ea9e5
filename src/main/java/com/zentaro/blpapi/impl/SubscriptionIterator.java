/*
 * Cursor over subscription events: advance with next, check isValid, read current.
 */
package com.zentaro.blpapi.impl;

public interface SubscriptionIterator {
    public boolean next();
    public boolean isValid();
    public EventImpl current();
}
