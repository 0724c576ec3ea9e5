package com.zentaro.blpapi.impl;

/*
 * Functional interface to a method which returns the
 * size of the 'object' passed to it.
 */
public interface ObjectSizer {
    /**
     * Implementations define what size means for o.
     */
    public int computeSize(Object o);
}
