package com.zentaro.blpapi;

import com.zentaro.blpapi.impl.TaskExecutor;
import com.zentaro.blpapi.impl.ThreadPoolEventDispatcher;

/**
 * A pool of threads that deliver events to a session's handler.
 */
public class EventDispatcher {
    /**
     * Package-private access below lets only classes of this package reach the thread pool.
     */
    private final ThreadPoolEventDispatcher impl;

    public EventDispatcher(int numDispatcherThreads) {
        impl = new ThreadPoolEventDispatcher(numDispatcherThreads);
    }

    public boolean start() {
        return impl.start();
    }

    /**
     * With async false this waits for the dispatcher threads to finish their queued work.
     */
    public void stop(boolean async) throws InterruptedException {
        impl.drain(async ? TaskExecutor.ExecutionMode.ASYNC : TaskExecutor.ExecutionMode.SYNC);
    }

    /**
     * Only classes of this package can reach the underlying thread pool.
     */
    ThreadPoolEventDispatcher getImpl() {
        return impl;
    }
}
