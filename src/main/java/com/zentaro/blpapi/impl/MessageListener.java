/*
 * A callback interface that receives events passed to dispatch.
 */
package com.zentaro.blpapi.impl;

public interface MessageListener {
    public void dispatch(EventBase event);
};
