package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;

/**
 * Identity of one subscription stream handle: the subscription's correlation id, its
 * subscription string and the service it runs on. Equality uses the correlation id and the
 * subscription string only, because the service can be set again after the key is stored.
 */
public class Tick {

    private final CorrelationID correlationId;
    private final String subscriptionString;
    /**
     * Volatile, so a context set by one thread is seen by readers on other threads without a lock.
     */
    private volatile RequestMessage context;

    public Tick(CorrelationID correlationId, String subscriptionString, RequestMessage context) {
        this.correlationId = correlationId;
        this.subscriptionString = subscriptionString;
        this.context = context;
    }

    public CorrelationID getCorrelationId() {
        return correlationId;
    }

    public String getSubscriptionString() {
        return subscriptionString;
    }

    public RequestMessage getContext() {
        return context;
    }

    public void setContext(RequestMessage context) {
        this.context = context;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Tick)) {
            return false;
        }
        Tick other = (Tick) obj;
        // Null-safe: two null correlation ids, or two null strings, count as equal.
        return (correlationId == null ? other.correlationId == null
                                      : correlationId.equals(other.correlationId))
            && (subscriptionString == null ? other.subscriptionString == null
                                           : subscriptionString.equals(other.subscriptionString));
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals and never the context, so changing the context leaves
        // a stored key findable. Two nulls give 0.
        int h = correlationId == null ? 0 : correlationId.hashCode();
        return 31 * h + (subscriptionString == null ? 0 : subscriptionString.hashCode());
    }

    @Override
    public String toString() {
        return "[" + correlationId + ", " + subscriptionString + "]";
    }
}
