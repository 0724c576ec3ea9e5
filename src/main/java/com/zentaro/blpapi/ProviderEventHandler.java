package com.zentaro.blpapi;

/**
 * User callback of an asynchronous provider session; receives each event with the session it came
 * from, as EventHandler does for a Session.
 */
public interface ProviderEventHandler {
    /**
     * The session argument lets one handler serve several provider sessions.
     */
    void processEvent(Event event, ProviderSession session);
}
