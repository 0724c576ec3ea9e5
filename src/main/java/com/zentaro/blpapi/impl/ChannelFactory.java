package com.zentaro.blpapi.impl;

/**
 * As a ServiceRegistry.ServiceListener, every ChannelFactory also receives service registry
 * notifications.
 */
public interface  ChannelFactory extends ServiceRegistry.ServiceListener {
    /**
     * This interface defines a function to perform a task.
     */
    public interface ScheduledTask {
        /**
         * Execute the action associated with this object
         */
        void execute();
    }

    RequestMessage createChannel(String uri);
    void schedule(ScheduledTask task, ServiceLookupRequest advisoryInfo, ConnectionHandle operation);
}
