package com.zentaro.blpapi;

/**
 * User callback of an asynchronous session; receives each event with the session it came from.
 */
public interface EventHandler {
    /**
     * The session argument lets one handler serve several sessions.
     */
    void processEvent(Event event, Session session);
}
