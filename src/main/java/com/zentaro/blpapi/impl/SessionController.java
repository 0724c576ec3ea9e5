package com.zentaro.blpapi.impl;

/*
 * Interface for controlling a session.
 */
public interface SessionController {
  
    /**
     * The states passed to StatusListener.onStateChange.
     */
    public enum ConnectionState {
        CONNECTION_UP,
        CONNECTION_DOWN,
        CONNECTION_PRIMARY_CHANGED,
        CONNECTION_TERMINATED
    }

    public interface EventHandler {

        public int handle(SessionPlatform.ConnectionStatus status, CompositeId channelId);

    }

    public interface StatusListener {

        public void onStateChange(CompositeId subscriptionId, ConnectionState state);

    }

    public abstract int dispatch(EventHandler eventGenerator, StatusListener connectionListener);

    public abstract int stop();

}
