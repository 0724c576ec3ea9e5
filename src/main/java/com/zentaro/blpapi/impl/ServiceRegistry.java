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
        EventBase createStatusEvent(SchemaDefinitions eFactory,
                ServiceLookupRequest serviceDescriptor,
                List<String> hosts);
    }
    
    public interface ServiceListener {
        void onServiceStatus(OperationResult e, RequestMessage s);
    }
    
    RequestMessage getServiceByName(String name);
    RequestMessage getService(ServiceLookupRequest descriptor);
    RequestMessage findServiceById(int id);
    void        open(String service, CorrelationID correlationId, ServiceCallback callback);
    /**
     * Status for the service is reported through the listener. The correlation id is the same type
     * that cancel and cancelAll take.
     */
    void        subscribe(String service, CorrelationID correlationId,
    ServiceListener listener);
    
    void        registerService(String service, RequestContext context,
            CorrelationID correlationId,
            RequestOptions options,
            ServiceCallback callback);
    void        addServiceListener(ServiceListener listener);
    
    void        setFailOverCallback(FailOverCallback failOverCallback);
    void        cancel(CorrelationID correlationId);
    void        cancelAll(List<CorrelationID> correlationIds);
    
    CorrelationMessageHandler getRemovalListener();
    
    void        onConnectionReady(CompositeId connection);
    void        connectionDown(CompositeId connection);
    void        stop();
}
