package com.zentaro.blpapi.impl;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds jobs for services that are not yet fully registered and runs them when the registration
 * callback onServiceStatus(result, message) arrives for that service.
 */
public class DeferredRequestManager implements DataCache
{
    public static class DeferredRequestRegistry
    {
        HashMap<ServiceLookupRequest, LinkedList<DeferredRequest>> requestsByService;

        DeferredRequestRegistry()
        {
            requestsByService = new HashMap<ServiceLookupRequest, LinkedList<DeferredRequest>>();
        }

        /**
         * Requests for one service are kept in arrival order and run in that order.
         */
        void add(DeferredRequest request) {
            LinkedList<DeferredRequest> list = requestsByService.get(request.getServiceName());
            if (null == list) {
                list = new LinkedList<DeferredRequest>();
                requestsByService.put(request.getServiceName(), list);
            }
            list.add(request);
        }

        List<DeferredRequest> removeRequests(ServiceLookupRequest serviceName) {
            return requestsByService.remove(serviceName);
        }

    };


    static class DeferredRequest
    {
        private ServiceLookupRequest                      serviceName;
        private CompositeId                      connection;
        private DataCache.PendingAction job;

        DeferredRequest(
                ServiceLookupRequest                      serviceName,
                CompositeId                      connection,
                DataCache.PendingAction job)
        {
            assert job != null;
            this.serviceName = serviceName;
            this.connection = connection;
            this.job = job;
        }

        ServiceLookupRequest getServiceName() {
            return serviceName;
        }

        void execute() {
            job.execute();
        }

        public String toString() {
            return "Service Name: " + serviceName + " Connection: " + connection + " Job: " + job;
        }
    }

    final Object                        deferredLock = new Object();
    private Logger                      logger;
    private ServiceRegistry             serviceRegistry;
    private DeferredRequestRegistry     deferredRequests;

    public DeferredRequestManager(ServiceRegistry serviceRegistry, int id)
    {
        this.logger = LoggerFactory.getLogger("blpapi.Session.DeferredRequestManager." + id);
        this.serviceRegistry = serviceRegistry;
        this.deferredRequests = new DeferredRequestRegistry();
    }

    /**
     * The requests are removed under the lock before they run, so each deferred job is either
     * executed or dropped exactly once, and jobs run without holding the lock.
     */
    public void onServiceStatus(OperationResult result, RequestMessage message)
    {
        if (message == null) {
            getLogger().fine( "Received service registration without " +
                                "any service.Will not be able to find deferred " + "requests if any");
            return;
        }

        ServiceLookupRequest serviceName = message.getLookupRequest();
        List<DeferredRequest> requests;
        synchronized (deferredLock) {
            requests = deferredRequests.removeRequests(serviceName);
        }

        // If there are no requests then log it and return.
        if (requests == null) {
            getLogger().log( Level.FINER, "No deferred requests found for service %1$s",
                          serviceName);
            return;
        }

        // When the result is flagged, log and drop the deferred requests
        // without executing them.
        if (result.isError()) {
            getLogger().log( Level.FINER, "Ignoring %1$d deferred requests for service %2$s",
                          new Object[] { requests.size() , serviceName });
            return;
        }

        // execute all the deferred requests. 
        for (DeferredRequest request: requests) {
            // Each request is isolated, so one failing job does not stop the rest.
            try {
                getLogger().log( Level.FINER,"Executing request: { %1$s }" , request);

                request.execute();
            }
            catch (Exception ex) {
                getLogger().log(Level.INFO,"Caught exception when executing deferred request", ex);
            }
        }
    }

    // Delegates the service lookup to the registry.
    public RequestMessage getService(String serviceName) { 
        return serviceRegistry.getServiceByName(serviceName);
    }

    public void enqueue(
        DataCache.PendingAction job,
        ServiceLookupRequest  serviceName,
        CompositeId      connectionId)
    {
        // The lookup and the add share the lock with the removal in onServiceStatus(result, message), so a job
        // cannot be added after its service's requests were taken and then left stranded.
        synchronized (deferredLock) {
            // If the service is already registered, then issue the job
            // immediately.
            if (null == serviceRegistry.getService(serviceName)) {

                DeferredRequest request =
                    new DeferredRequest(serviceName, connectionId, job);
                
                getLogger().log( Level.FINE,"Deferring request { %1$s } because service %2$s is not fully registered.",
                          new Object[] { request, serviceName } );
                deferredRequests.add(request);
                return;
            }
        }
        // The job runs outside the lock once the service is found to be registered.
        job.execute();
    }

    protected Logger getLogger() { return logger; }
}
