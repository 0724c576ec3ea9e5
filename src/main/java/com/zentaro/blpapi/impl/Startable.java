package com.zentaro.blpapi.impl;

/**
 * Told once when the work it waits for is done: the pending authorizations of a connection that
 * came up, or the re-creation of topics after a failover.
 */
public interface Startable {
    /**
     * Returns nothing and declares no checked exception, so failures must be handled inside.
     */
    void start();
}
