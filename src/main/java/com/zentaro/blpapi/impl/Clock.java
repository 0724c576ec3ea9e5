/*
 * Supplies the current time in milliseconds through a single method that implementations define.
 */
package com.zentaro.blpapi.impl;

public interface Clock {
    long currentTimeMillis();
}
