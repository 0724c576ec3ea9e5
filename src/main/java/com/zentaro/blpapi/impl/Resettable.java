/*
 * A contract for objects that can be reset and cloned, where clone may throw
 * CloneNotSupportedException.
 */
package com.zentaro.blpapi.impl;

public interface Resettable extends Cloneable {
    public void reset();
    public Object clone() throws CloneNotSupportedException;
};
