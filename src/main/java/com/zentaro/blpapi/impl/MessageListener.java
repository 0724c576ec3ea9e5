package com.zentaro.blpapi.impl;

public interface MessageListener {
    public void onEvent(EventBase event);
};
