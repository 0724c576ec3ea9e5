package com.zentaro.blpapi.impl;

/**
 * Called once the work that was in progress when a connection came back (service registrations,
 * authorizations) has finished, so that the session can resubscribe.
 */
public interface FailOverCallback {
    /**
     * Takes no arguments, so an implementation has to hold whatever it needs to resubscribe.
     */
    void onFailOver();
}
