package com.zentaro.blpapi.impl;

/**
 * As a ServiceRegistry.ServiceListener, every DataCache also receives service registry
 * notifications.
 */
public interface  DataCache extends ServiceRegistry.ServiceListener {
    /**
     * This interface defines a function to perform a task.
     */
    public interface PendingAction {
        /**
         * Execute the action associated with this object
         */
        void execute();
    }

    RequestMessage getService(String uri);
    void enqueue(PendingAction task, ServiceLookupRequest advisoryInfo, CompositeId operation);
}
