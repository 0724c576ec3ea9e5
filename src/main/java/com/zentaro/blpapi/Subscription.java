package com.zentaro.blpapi;

/**
 * One subscription: its topic string and correlation id, with the status it had when taken from
 * a session.
 */
public class Subscription {
    private final String subscriptionString;
    private final CorrelationID correlationId;
    private final Session.SubscriptionStatus status;

    /**
     * A subscription to add to a SubscriptionList: the topic, with its fields and options after a
     * '?' ("IBM US Equity?fields=LAST_PRICE,BID"), relative to the session's default service and
     * topic prefix unless it starts with "//".
     */
    public Subscription(String subscriptionString, CorrelationID correlationId) {
        this(subscriptionString, correlationId, null);
    }

    /**
     * The two-argument constructor passes null here, so a subscription built for a
     * SubscriptionList has no status.
     */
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
