package com.zentaro.blpapi;

/**
 * One subscription: its topic string and correlation id, with the status it had when taken from
 * a session.
 */
public class Subscription {
    private final String subscriptionString;
    private final CorrelationID correlationId;
    private final Session.SubscriptionStatus status;

    public Subscription(String subscriptionString, CorrelationID correlationId,
            Session.SubscriptionStatus status) {
        this.subscriptionString = subscriptionString;
        this.correlationId = correlationId;
        this.status = status;
    }

    public CorrelationID correlationID() {
        return correlationId;
    }

    public String subscriptionString() {
        return subscriptionString;
    }
}
