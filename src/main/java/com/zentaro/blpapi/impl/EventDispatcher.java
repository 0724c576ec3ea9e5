package com.zentaro.blpapi.impl;

import java.nio.channels.SelectableChannel;
import java.util.concurrent.Callable;

/**
 * The session's I/O and timer reactor: channels registered here get their ready callbacks, and
 * scheduled jobs run at their time on the reactor's thread. Not the public EventDispatcher, which
 * delivers events to a handler.
 */
public interface EventDispatcher {
    /**
     * The handle returned here is what addInterest, removeInterest and deregister take.
     */
    Object register(SelectableChannel channel, ReadyListener handler);
    void addInterest(Object registration, int ops);
    void removeInterest(Object registration, int ops);
    void deregister(Object registration);
    /**
     * The handle returned here is what cancelTimer takes.
     */
    Object schedule(long time, Callable<Void> callback);
    void cancelTimer(Object handle);
    long getCurrentTime();
}
