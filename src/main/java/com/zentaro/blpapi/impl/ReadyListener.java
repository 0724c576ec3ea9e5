package com.zentaro.blpapi.impl;

/**
 * Told the ready operations (SelectionKey.readyOps()) of a channel registered with the event loop.
 */
public interface ReadyListener {
    /**
     * readyOps is a bit mask of SelectionKey.OP_* flags; test each one with &.
     */
    void accept(int readyOps);
}
