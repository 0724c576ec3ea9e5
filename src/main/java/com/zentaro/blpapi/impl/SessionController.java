/*
 * Controls a session: start receives a handler for connection status changes and a listener for
 * connection events, and stop ends the session. Both return an int status code.
 */
package com.zentaro.blpapi.impl;

/*
 * Interface for controlling a session.
 */
public interface SessionController {
  
    /**
     * The states passed to StatusListener.onEvent.
     */
    public enum Event {
        /**
         * These four states are delivered to StatusListener.onEvent together with a subscription
         * id.
         */
        CONNECTION_UP,
        CONNECTION_DOWN,
        CONNECTION_PRIMARY_CHANGED,
        CONNECTION_TERMINATED
    }

    public interface EventHandler {

        public int onConnectionStatus(SessionPlatform.ConnectionStatus status, CompositeId channelId);

    }

    public interface StatusListener {

        public void onEvent(CompositeId subscriptionId, Event state);

    }

    public abstract int start(EventHandler eventGenerator, StatusListener connectionListener);

    public abstract int stop();

}
