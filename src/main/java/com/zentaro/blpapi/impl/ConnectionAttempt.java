/*
 * Declares a connection attempt to a socket address, bounded by a timeout in milliseconds and
 * tagged with a generation number. Its outcome is reported to a callback as one of three fixed
 * result values together with a channel.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.net.SocketAddress;

public interface ConnectionAttempt {
    boolean connect2(SocketAddress address, EventDispatcher cfg, int timeoutMillis, AttemptCallback callback,
                     long generation) throws IOException;

    /**
     * Private constructor, so SUCCESS, FAILURE and TIMEOUT are the only instances and results can
     * be compared by reference.
     */
    class AttemptResult {
        private String label;

        private AttemptResult(String label) {
            this.label = label;
        }

        public final static AttemptResult SUCCESS = new AttemptResult("SUCCESS");

        public final static AttemptResult FAILURE = new AttemptResult("FAILURE");

        public final static AttemptResult TIMEOUT = new AttemptResult("TIMEOUT");

        public String toString() {
            return label;
        }
    }

    interface AttemptCallback {
        /**
         * This function will be invoked by this connection attempt with the
         * specified parameters.
         */
        void onResult(AttemptResult result, Channel channel);
    }
}
