package com.zentaro.blpapi.impl;

/**
 * Work that is started once something it waits for is ready.
 */
public interface Startable {
    void start();
}
