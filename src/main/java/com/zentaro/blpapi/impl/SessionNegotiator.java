/*
 * Defines how a session handshake runs over a Channel and reports its outcome. Status values are a
 * closed set: the private constructor means only the two shared constants exist, so they can be
 * compared by identity.
 */
package com.zentaro.blpapi.impl;

public interface SessionNegotiator {

    public static class NegotiationStatus {
        private String label;
        private NegotiationStatus(String l) {
            label = l;
        }
        public static final NegotiationStatus SUCCESS =
                new NegotiationStatus("SUCCESS");
        public static final NegotiationStatus SESSION_NEGOTIATION_ERROR =
                new NegotiationStatus("SESSION_NEGOTIATION_ERROR");

        public String toString() {
            return label;
        }
    }

    public interface StatusHandler {
        /**
         * Receives the negotiation status together with the related Sized event.
         */
        public void onNegotiation(NegotiationStatus status, Sized event);
    }

    public int negotiate(Channel channel, StatusHandler statusHandler);
    public void handleEvent(int event);
}
