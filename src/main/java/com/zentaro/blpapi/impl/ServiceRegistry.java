package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;

import java.util.List;

/**
 * Registry of services, looked up by name, by lookup descriptor or by numeric id. It also routes
 * subscriptions, requests and cancellations.
 */
public interface ServiceRegistry {
    
    /**
     * Builds the event returned for a service lookup from the request and the resolved host list.
     */
    public interface ResponseFactory {
        EventBase createEvent(EventFactory eFactory,
                ServiceLookupRequest serviceDescriptor,
                List<String> hosts);
    }
    
    public interface ServiceListener {
        void onServiceStatus(SessionEvent e, ServiceImpl s);
    }
    
    ServiceImpl getServiceByName(String name);
    ServiceImpl getServiceByDescriptor(ServiceLookupRequest descriptor);
    ServiceImpl getServiceById(int id);
    /**
     * Status for the service is reported through the listener. The correlation id is the same type
     * that cancel and cancelAll take.
     */
    void        subscribe(String service, CorrelationID correlationId,
    ServiceListener listener);
    
    void        subscribeWithParams(String service, SendListener sendListener,
            CorrelationID correlationId,
            RequestOptions options,
            ServiceListener listener);
    void        addServiceListener(ServiceListener listener);
    
    void        sendRequest(Startable startable);
    void        cancel(CorrelationID correlationId);
    void        cancelAll(List<CorrelationID> correlationIds);
    
    CorrelationMessageHandler getEventDispatcher();
    
    void        registerHandler(ConnectionHandle connectionHandle);
    void        unregisterHandler(ConnectionHandle connectionHandle);
    void        stop();
}
