/*
 * Starts session negotiation on an already-open channel within a deadline and turns the result
 * into a decoded value for the caller. handleEvent records when the deadline starts and how long
 * it is. Each negotiate call computes the time left, builds a ClientSessionNegotiator, keeps it in
 * activeAttempts until its listener fires, and starts it. ResultForwarder receives the outcome and
 * drops the negotiator from the set; on success it asks the factory for a value built from the
 * channel and connection options before passing it on.
 */
package com.zentaro.blpapi.impl;

import java.util.HashSet;

public class ConnectionStarter implements SessionNegotiator {

    /**
     * Adapts one negotiation outcome to the caller's StatusHandler; any status other than SUCCESS
     * is reported as SESSION_NEGOTIATION_ERROR with a null value.
     */
    private class ResultForwarder implements ClientSessionNegotiator.NegotiationListener {

        public ResultForwarder(SessionNegotiator.StatusHandler callback) {
            this.callback = callback;
        }

        @Override
        public void onNegotiationStatus(
                com.zentaro.blpapi.impl.ClientSessionNegotiator.NegotiationStatus status,
                ClientSessionNegotiator negotiator, ConnectionOptions stats)
        {
            // negotiate adds to this set and may run on another thread, so both sides lock on the
            // set itself.
            synchronized(activeAttempts) {
                activeAttempts.remove(negotiator);
            }
            if (status == ClientSessionNegotiator.NegotiationStatus.SUCCESS) {
                Value value = decoder.create(negotiator.getChannel(), stats);
                callback.onNegotiation(SessionNegotiator.NegotiationStatus.SUCCESS,
                        value);
            }
            else {
                callback.onNegotiation(SessionNegotiator.
                        NegotiationStatus.SESSION_NEGOTIATION_ERROR, null);
            }
        }

        private StatusHandler callback;
    }

    public ConnectionStarter(Factory decoder, ShortQuad quad,
            ProcessType config, String sessionName, String channelId)
    {
        this.pool = quad;
        this.decoder = decoder;
        this.activeAttempts = new HashSet<ClientSessionNegotiator>();
        this.config = config;
        this.sessionName = sessionName;
        this.channelId = channelId;
    }

    @Override
    public int negotiate(Channel channel, StatusHandler callback) {
        ClientSessionNegotiator.NegotiationListener listener =
            new ResultForwarder(callback);
        // Example: handleEvent(5000) at t=1000 and negotiate at t=4500 leave 1500 ms for the
        // negotiator. Before any handleEvent call both fields are zero, so the result is negative
        // and -1 is returned.
        long remaining =  (this.startTime + this.timeout) -
                System.currentTimeMillis();
        if (remaining < 0)
            return -1;
        ClientSessionNegotiator negotiator =
            new ClientSessionNegotiator(channel, listener, this.pool,
                    this.config, this.sessionName, remaining, this.channelId);
        synchronized(activeAttempts) {
            activeAttempts.add(negotiator);
        }
        // The start() result is passed back unchanged; PlatformConnection treats any nonzero value
        // as a failure to start.
        return negotiator.start();
    }

    /**
     * Must be called before negotiate; the timeout is in milliseconds because it is added to a
     * System.currentTimeMillis reading.
     */
    @Override
    public void handleEvent(int timeout) {
        this.timeout = timeout;
        this.startTime = System.currentTimeMillis();
    }

    private ShortQuad pool;
    private Factory decoder;
    private HashSet<ClientSessionNegotiator> activeAttempts;
    private ProcessType config;
    private String sessionName;
    private String channelId;
    private long startTime;
    private int timeout;
}
