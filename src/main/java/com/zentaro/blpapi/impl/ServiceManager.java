/*
 * Tracks the services a session has opened or registered and serializes the work of opening or
 * registering each one. Every open or register request becomes a job in one of a fixed set of FIFO
 * queues, chosen by the lookup request's hash, so requests for the same service run one after
 * another and each job's completion starts the next job in its queue. Opening fetches a schema and
 * stores the resulting RequestMessage in the services map; registering also opens any resolution
 * service, checks authorization for restricted services, and sends a register request over active
 * connections in preference order. Connection up and down notifications, guarded by stateLock,
 * move registrations between the pending, in-progress and registered maps and dispatch
 * service-status events listing the current server addresses.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.impl.RequestSender.ResponseCallback;
import com.zentaro.blpapi.impl.RequestSender.SendStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Two locks coordinate the state: lock guards pendingOpens only, while stateLock guards the
 * connection and registration maps. The services map is a ConcurrentHashMap whose writes are also
 * wrapped in synchronized(services), so findServiceById can scan it without a put landing
 * mid-scan.
 */
public class ServiceManager implements ServiceRegistry {

    /**
     * Per-service registration record kept in pendingRegistrations: the service to register, the
     * callback that reports the outcome, and the connections not yet tried, with the context's
     * preferred connections first. sendPendingRegistrations and retryPendingRegistrations consume
     * the list from its front, and onConnectionReady adds newly active connections to it.
     */
    static final class RegistrationState {
        private RequestMessage service;
        private ServiceCallback callback;
        private LinkedList<CompositeId> connections;

        public RegistrationState(RequestMessage service, LinkedList<CompositeId> connections,ServiceCallback callback) {
            this.service = service;
            this.callback = callback;
            this.connections = connections;
        }

        public RequestMessage getService() {
            return service;
        }

        public ServiceCallback getCallback() {
            return callback;
        }

        public LinkedList<CompositeId> getConnections() {
            return connections;
        }

    }

    /**
     * Bridges correlation-removal notifications to the registry: every correlation id in the list
     * is passed to cancelAll, and the typed identifiers are ignored.
     */
    static final class CancelListener
        implements CorrelationMessageHandler
    {
        public CancelListener(ServiceRegistry manager) {
            super();
            this.manager = manager;
        }

        @Override
        public void notifyCorrelated(List<CorrelationID> cids,
               List<TypedIdentifier> tids) {
            manager.cancelAll(cids);
        }

        private ServiceRegistry manager;
    }

    /**
     * Builds a SERVICE_STATUS event holding one service-availability message with the service name
     * and the server addresses; each event gets a fresh CorrelationID, not one taken from the
     * request.
     */
    static class StatusEventFactory
            implements ResponseFactory {

        @Override
        public EventBase createStatusEvent(SchemaDefinitions eventFactory,
                                       ServiceLookupRequest service,
                                       List<String> serverAddressList) {

        // The availability event takes a String array; an empty address list gives a zero-length
        // array.
        String [] addr = serverAddressList.toArray(new String[0]);
        EventBase event =
                EventFactory.createSingleItemEvent(Event.EventType.SERVICE_STATUS,
                                EventFactoryRegistry.createServiceAvailabilityEvent(
                                        eventFactory, service.toString(),
                                        addr,
                                        new CorrelationID()));

        return event;
        }

    }

    /**
     * One queued open or register operation. Its state moves from IDLE to RUNNING in start, or
     * from IDLE or RUNNING to CANCELLED in cancel, each by compareAndSet, so a job raced by start
     * and cancel takes exactly one of the two paths. The queue relies on doneCallback firing once
     * per job, because that call is what dequeues the job and starts the next one.
     */
    final static class ServiceJob  {

        private enum JobState {
            IDLE,
            RUNNING,
            CANCELLED
        }

        public ServiceJob(int jobId,
                          ServiceLookupRequest service,
                          String jobName,
                          JobAction action,
                          ServiceCallback callback,
                          Abortable abortable,
                          JobDoneCallback doneCallback) {
            super();
            this.service = service;
            this.jobId = jobId;
            this.jobName = jobName;
            this.action = action;
            this.abortable = abortable;
            this.callback = callback;
            this.doneCallback = doneCallback;
            // The enum is held as its ordinal in an AtomicInteger so that state transitions can
            // use compareAndSet.
            this.state = new AtomicInteger(JobState.IDLE.ordinal());

            // Sanity checks
            assert(null != this.action);
            assert(null != this.doneCallback);
        }

        public void start() {
            // Only an IDLE job runs its action. A job cancelled while waiting reaches the else
            // branch when it arrives at the head of its queue; calling jobDone there removes it
            // and moves the queue on without executing the action.
            if (state.compareAndSet(JobState.IDLE.ordinal(), JobState.RUNNING.ordinal())) {
                // Job hasn't been cancelled at this point
                // We can safely run it

                ServiceCallback callbackWrapper = new ServiceCallback() {

                    @Override
                    public void onComplete(OperationResult result,
                            RequestMessage service) {
                        complete(result, service);
                    }
                };

                action.execute(callbackWrapper);
            } else {
                assert(state.get() == JobState.CANCELLED.ordinal());
                doneCallback.jobDone();
            }
        }

        /**
         * Runs the user callback before doneCallback, so the next job in the queue starts only
         * after this job's callback has returned, for instance after onOpenServiceComplete has
         * stored the service. The completed flag makes every later call return at once.
         */
        public void complete(OperationResult result, RequestMessage service) {
            if (!completed.compareAndSet(false, true)) {
                return;
            }
            if (null != callback) {
                callback.onComplete(result, service);
            }
            doneCallback.jobDone();
        }

        public void cancel() {
            // Cancelling an IDLE job only reports the failure. doneCallback is not called here
            // because the job is still in its queue; start calls it when the job reaches the head.
            if (state.compareAndSet(JobState.IDLE.ordinal(), JobState.CANCELLED.ordinal())) {
                // We are cancelling the job before it even started

                if (null != callback) {
                    String msg = String.format("Job %1$s for service %2$s abandoned",
                                               jobName, service);
                    // Code 1 marks the failure, and the service is null because the job never ran.
                    callback.onComplete(new OperationResult(
                            1, msg, "ServiceManager"), null);
                }
            } else if (state.compareAndSet(JobState.RUNNING.ordinal(), JobState.CANCELLED.ordinal())) {
                // We are now cancelling the job while it is running

                if (null != abortable) {
                    // Here cancel does not call complete itself; the job finishes only when its
                    // action reports through the callback wrapper.
                    abortable.abort();
                } else {
                    // Without an abort action the job is completed with an error
                    String msg = String.format("Active Job %1$s for service %2$s interrupted",
                                               jobName, service);
                    // A running job without an abort action, such as a registration, is completed
                    // at once with an error, and the action's later result is dropped by the
                    // completed flag.
                    complete(new OperationResult(
                            1, msg, "ServiceManager"), null);
                }
            }
        }

        public final ServiceLookupRequest getService() {
            return service;
        }

        public final String getJobName() {
            return jobName;
        }

        public final int getJobId() {
            return jobId;
        }

        final ServiceLookupRequest service;
        final int jobId;
        final String jobName;
        final JobAction action;
        final ServiceCallback callback;
        final JobDoneCallback doneCallback;
        /**
         * Null for registration jobs; cancel then ends a running job with an error instead of
         * aborting it.
         */
        Abortable abortable;
        final AtomicInteger state;
        private final AtomicBoolean completed = new AtomicBoolean(false);

    }

    /**
     * Records which job an open or register with a given correlation id became, so cancel can
     * recompute the queue from the service's hash and find the job by its id.
     */
    private static class PendingOpen {

        public PendingOpen(ServiceLookupRequest serv,
                Integer jobId) {
            super();
            this.service = serv;
            this.jobId = jobId;
        }

        public ServiceLookupRequest getService() {
            return service;
        }

        public Integer getJobId() {
            return jobId;
        }

        private ServiceLookupRequest service;
        private Integer jobId;

    };

    /**
     * Stops the work of a running job; cancel uses it when the job is RUNNING.
     */
    public interface Abortable {
        void abort();
    }

    /**
     * Called once a job has finished, or was skipped because it was cancelled, so that the job is
     * dequeued.
     */
    public interface JobDoneCallback {
        void jobDone();
    }

    /**
     * The work of a job. It has to report through the given callback eventually, because only that
     * report completes a running job that was not cancelled and advances its queue.
     */
    public interface JobAction {
        void execute(ServiceCallback callback);
    }

    /**
     * Holds a fixed number of FIFO job queues. The job at the head of a queue is the one running,
     * and later jobs wait until completeJob removes the head and starts the next. Queue contents
     * and the manager state are guarded by lock, and job callbacks are run with the lock released.
     */
    static final class ServiceJobManager {
        public ServiceJobManager(int queueCount, Logger logger) {
            this.queues = new ArrayList<List<ServiceJob>>(queueCount);
            for (int i = 0; i < queueCount; ++i) {
                this.queues.add(new LinkedList<ServiceJob>());
            }

            this.logger = logger;
            this.state = ManagerState.RUNNING;

            this.lock = new ReentrantLock();
            this.stateChanged = lock.newCondition();
        }

        /**
         * Reached through a job's doneCallback. Removes the head of the queue, which is the job
         * that just finished, and starts the new head outside the lock. After stop, the new head
         * is cancelled first, so start reports its failure and calls jobDone again, which comes
         * back here until the queue is empty.
         */
        private void  completeJob(int queueIndex) {
            ServiceJob next = null;

            List<ServiceJob> queue = queues.get(queueIndex);
            final boolean wasRunning;
            final ServiceJob completed;

            lock.lock();
            try {
                // Check if the job manager is still running
                // This prevents us from starting/cancelling jobs after the manager is
                // stopped
                wasRunning = (ManagerState.RUNNING == state);

                // Take the job out of the queue
                completed = queue.remove(0);

                // A new job is now taking place at the front of the queue
                if (queue.size() > 0) {
                    next = queue.get(0);
                }

            } finally {
                lock.unlock();
            }

            logger.log(Level.FINER, "Completed Job %1$s for service %2$s in queue %3$d",
                       new Object[] {completed.getJobName(), completed.getService(), queueIndex});

            if (null == next) {
                logger.log(Level.FINER, "No more pending Jobs in queue %1$s", queueIndex);
                return;
            }

            if (!wasRunning) {
                logger.log(Level.FINER, "Cancelling next pending Job %1$s for service %2$s in queue %3$d",
                           new Object[] {next.getJobName(), next.getService(), queueIndex});

                // First cancel the job and then start it so that it
                // can report its own failure
                next.cancel();
            }

            logger.log(Level.FINER, "Starting next pending Job %1$s for service %2$s in queue %3$d",
                       new Object[] {next.getJobName(), next.getService(), queueIndex});

            next.start();
        }

        public void submit(int jobId, final ServiceLookupRequest service,
                           String jobName,
                           JobAction action,
                           Abortable abortable,
                           ServiceCallback callback) {

            // Choose the job queue
            final int queueIndex = Math.abs(service.hashCode() % queues.size());

            logger.log(Level.FINEST, "Adding Job %1$s for service %2$s to queue : %3$d",
                       new Object[] {jobName, service, queueIndex});

            JobDoneCallback doneCallback = new JobDoneCallback() {

                @Override
                public void jobDone() {
                    completeJob(queueIndex);
                }
            };

            ServiceJob  job = new ServiceJob(jobId, service, jobName, action,
                                             callback, abortable,
                                             doneCallback);

            // Add the job to the queue, and check whether to start
            // or defer the job
            ServiceJob  deferredBy = null;
            List<ServiceJob> queue = queues.get(queueIndex);

            lock.lock();
            try {
                // Check whether the job manager is still running
                if (ManagerState.RUNNING != this.state) {

                    // Once the manager is stopping or stopped nothing is queued, and the caller's
                    // callback gets an error. The lock is released so the callback does not run
                    // under it, and it is taken again so that the outer finally's unlock stays
                    // balanced.
                    if (null != callback) {
                        lock.unlock();
                        try {
                            String msg = "Job " + jobName
                                + " for service " + service
                                + "cannot be submitted";
                            logger.finer(msg);

                            callback.onComplete(new OperationResult(1,
                                                               msg, "ServiceManager"),
                                                null);
                        } finally {
                            lock.lock();
                        }
                    }

                    return;
                }

                // Any job already in the queue means the head is running or about to start, so the
                // new job waits and completeJob starts it later.
                queue.add(job);
                if (queue.size() > 1) {
                    deferredBy = queue.get(0);
                }

            } finally {
                lock.unlock();
            }

            // start runs outside the lock. Between the unlock and this call the job sits at the
            // head while still IDLE; a cancel in that window flips it to CANCELLED, and start then
            // only calls jobDone.
            if (null == deferredBy) {
                // We are now at the head of the queue
                logger.log(Level.FINER, "Starting first Job %1$s for service %2$s in queue %3$d",
                           new Object[] {job.getJobName(), job.getService(), queueIndex});
                job.start();
            } else {
                logger.log(Level.FINER, "Deferring Job %1$s for service %2$s due to %3$s for service %4$s",
                           new Object[] {jobName, service,
                                 deferredBy.getJobName(), deferredBy.getService()
                                 });
            }
        }

        /**
         * The first caller performs the transition to STOPPED. A caller arriving while another
         * thread is STOPPING waits on stateChanged until STOPPED, and a call made after STOPPED
         * returns without doing anything.
         */
        public void stop() {
            lock.lock();
            try {
                if (ManagerState.RUNNING == this.state) {
                    // Moving to 'STOPPING' state prevents job manager from
                    // starting pending jobs and queueing new jobs
                    // It will allow us to cancel the active jobs before
                    // moving to the 'STOPPED' state
                    this.state = ManagerState.STOPPING;

                    // cancelPendingJobs releases the lock while it cancels, which is how another
                    // stop caller can observe the STOPPING state.
                    cancelPendingJobs();

                    this.state = ManagerState.STOPPED;
                    this.stateChanged.signalAll();
                } else if (ManagerState.STOPPING == this.state) {
                    // Some other thread is currently stopping the manager
                    // Wait until it is done
                    while (ManagerState.STOPPED != this.state) {
                        stateChanged.awaitUninterruptibly();
                    }
                }

            } finally {
                lock.unlock();
            }

            logger.log(Level.FINER, "ServiceJobManager stopped");
        }

        /**
         * Requires the lock to be held. Cancels only the head of each queue; the jobs behind it
         * are cancelled one by one in completeJob as each head finishes, because the state is no
         * longer RUNNING.
         */
        private void cancelPendingJobs() {
            assert(lock.isHeldByCurrentThread());

            for (int index = 0; index < this.queues.size(); ++index) {
                List<ServiceJob> queue = this.queues.get(index);
                if (!queue.isEmpty()) {
                    // Only cancel the first pending job in the queue

                    ServiceJob job = queue.get(0);

                    // The lock is released so that the job's callbacks, including completeJob
                    // through doneCallback, run without the manager lock held.
                    lock.unlock();
                    try {
                        logger.log(Level.INFO, "cancelPendingJob %1$s for service %2$s abandoned.",
                                   new Object[] {job.getJobName(), job.getService()});

                        job.cancel();
                    } finally {
                        lock.lock();
                    }
                }

                assert(queue.isEmpty());
            }

        }

        /**
         * Finds the job by id in the queue the service hashes to, using the same formula as
         * submit; an id that is not found is ignored. Cancelling a waiting job reports its failure
         * at once but leaves it queued until it reaches the head.
         */
        public void cancelJob(Integer jobId, ServiceLookupRequest service) {
            // Choose the job queue
            final int queueIndex = Math.abs(service.hashCode() % queues.size());
            List<ServiceJob> queue = queues.get(queueIndex);
            ServiceJob  found = null;

            lock.lock();
            try {
                for (ServiceJob  job : queue) {
                    // jobId is an Integer, and comparing it with == against the int unboxes it, so
                    // this compares values.
                    if (job.getJobId() == jobId) {
                        found = job;
                        break;
                    }
                }

                if (null != found) {
                    // The lock is released while cancel runs and taken again, so the outer finally
                    // unlocks exactly once.
                    lock.unlock();

                    try {
                        found.cancel();
                    } finally {
                        lock.lock();
                    }
                }

            } finally {
                lock.unlock();
            }

        }

        /**
         * STOPPING lets a concurrent stop call tell that a shutdown is already under way and wait
         * for it.
         */
        private enum ManagerState {
            STOPPING,
            STOPPED,
            RUNNING
        }

        private List<List<ServiceJob>> queues;
        Logger logger;
        private ManagerState state;

        private final ReentrantLock lock;
        private final Condition stateChanged;
    }

    // Static Constant members
    private static final Name openedName =
            Name.getName("ServiceOpened");
    /**
     * Message names for the status events dispatched by onOpenServiceComplete and
     * onRegisterComplete.
     */
    private static final Name openFailureName =
            Name.getName("ServiceOpenFailure");
    private static final Name registeredName =
            Name.getName("ServiceRegistered");
    private static final Name registerFailureName =
            Name.getName("ServiceRegisterFailure");


    /**
     * Ids start at 0 and come from a single AtomicInteger, so opens and registrations in one
     * manager never share a job id.
     */
    private int nextRequestId()
    {
        return requestCounter.getAndIncrement();
    }



    // Methods
    public ServiceManager(SessionPlatform session,
                          AbstractEventSender sender,
                          MessageListener eventHandler,
                          int clientNumber) {
        // The client number makes the logger name specific to the session, and it is kept as
        // instanceId for the comm handler that ensureComm creates later.
        this.logger = LoggerFactory.getLogger("blpapi.Session.ServiceManager." + clientNumber);
        this.services = new ConcurrentHashMap<ServiceLookupRequest, RequestMessage>();
        this.session = session;
        this.eventHandler = eventHandler;
        this.pendingServices = new Vector<ServiceLookupRequest>();
        this.connectionListener = new CancelListener(this);

        // Four job queues; services that hash to different queues are opened or registered
        // concurrently.
        this.jobManager = new ServiceJobManager(4, this.logger);

        // Failing to build the schema download helper is fatal: the checked exception is logged
        // and rethrown wrapped in a RuntimeException, so construction fails.
        ServiceDownloadHelper schemaService = null;
        try {
            schemaService = new ServiceDownloadHelper();
        }
        catch (IOException e) {
            getLogger().log(Level.SEVERE, "Failed to load schema download service schema", e);
            RuntimeException re = new RuntimeException(e);
            throw re;
        }
        catch (NotFoundException e) {
            getLogger().log(Level.SEVERE, "Invalid schema for schema download service", e);
            RuntimeException re = new RuntimeException(e);
            throw re;
        }

        // Schema fetches for both opens and registrations go through this fetcher; fetchService
        // subscribes per job and abortOpen unsubscribes.
        this.objectFetcher = new MetadataManager(schemaService, sender, clientNumber);
        this.eventFactory = new StatusEventFactory();
        this.instanceId = clientNumber;
    }

    /**
     * Wraps the uri in a lookup request; returns null when no service is stored under it.
     */
    public RequestMessage getServiceByName(String uri) {
        return getService(new ServiceLookupRequest(uri));
    }

    public RequestMessage getService(ServiceLookupRequest request) {
        RequestMessage service = null;
        service = services.get(request);
        return service;
    }

    /**
     * A service matches when either its own id or the id of any of its operations equals id, and
     * the first match is returned. The map's iteration order decides which service wins when ids
     * collide. Returns null when nothing matches.
     */
    public RequestMessage findServiceById(int id) {
    	synchronized (services) {
			for (RequestMessage service: services.values()) {
				if (service.getServiceId() == id) {
					return service;
				}

				for (int i = 0;
					i < service.numOperations(); ++i) {

					if (service.findOperationByIndex(i).getOperationId() == id) {
						return service;
					}
				}
			}

    	}

		return null;
	}

    public CorrelationMessageHandler getRemovalListener() {
        return this.connectionListener;
    }


    /**
     * On success a new RequestMessage is built. The admin service is remembered the first time it is
     * opened and is then attached to every service opened afterwards, including the admin service
     * itself. On failure the callback receives a null service.
     */
    private void onServiceOpened(OperationResult result,
                                      SchemaHolder schema,
                                      ServiceIdentity identity,
                                      String service,
                                      ServiceCallback callback) {
        // Before //blp/admin has been opened adminService is null, so services opened earlier get
        // a null admin service. The name match ignores case.
        RequestMessage retval = null;
        if (!result.isError()) {
            retval = new RequestMessage(service, schema);
            if (service.equalsIgnoreCase("//blp/admin")) {
                adminService = retval;
            }
            retval.setAdminService(adminService);
            getLogger().log(Level.FINE, "opened: %1$s", identity);
        }
        // The callback runs on both paths; on failure retval stays null.
        callback.onComplete(result, retval);
    }

    /**
     * The job id is the subscription key, the same one abortOpen passes to unsubscribe. The
     * service name reported by the fetcher, not the requested lookup, is what names the new
     * RequestMessage.
     */
    private void fetchService(int jobId, final ServiceLookupRequest service,
                                        final ServiceCallback callback) {
        getLogger().log(Level.FINEST, "In getObjectImpl");
        SubscriptionRegistry.SubscriptionCallback fetchCallback = new SubscriptionRegistry.SubscriptionCallback() {
            public void onMessage(OperationResult result,
                                   SchemaHolder schema,
                                   ServiceIdentity identity,
                                   String fetchedService)
            {
                onServiceOpened(result, schema, identity, fetchedService, callback);
            }
        };
        objectFetcher.subscribe(service.toString(), jobId, fetchCallback);
    }

    /**
     * Runs as an open job's action, or directly from onResolutionOpen for a resolution service. A
     * service already registered for publishing is refused with code 1 and the existing instance
     * is passed back; any other service is fetched.
     */
    private void openServiceImpl(final int jobId,
            final ServiceLookupRequest service,
            final ServiceCallback callback) {
        getLogger().log(Level.FINEST, "In openserviceImpl");
        getLogger().log(Level.FINE, "Requested to open service: %1$s", service);

        RequestMessage openedService = getService(service);
        if (null != openedService) {
            if (openedService.isRegistered()) {
                // A service already registered for publishing
                // cannot be opened again
                String msg = "Service " + service
                    + " has already been opened for publishing";
                callback.onComplete(
                        new OperationResult(1, msg,
                                "ServiceManager"), openedService);
                return;
            }

            // Services opened for consumption are fetched again
        }

        fetchService(jobId, service, callback);
    }

    /**
     * Wraps an open in a job: the action opens the service, the abort action unsubscribes the
     * schema fetch, and the callback receives the outcome through the job's complete.
     */
    public void queueOpen(final int jobId,
            final ServiceLookupRequest service,
            final ServiceCallback callback) {

        // Prepare the job callback function objects
        JobAction action = new JobAction() {

            @Override
            public void execute(ServiceCallback cb) {
                openServiceImpl(jobId, service, cb);
            }
        };

        Abortable abortable = new Abortable() {

            @Override
            public void abort() {
                abortOpen(jobId);
            }
        };

        jobManager.submit(jobId, service, "openService",
                          action, abortable, callback);
    }


    /**
     * The pending open is recorded before the job is queued, so cancel with the same cid can reach
     * the job even before it starts; onOpenServiceComplete removes it. A second open with the same
     * cid replaces the earlier entry.
     */
    public void open(final String uri, final CorrelationID cid,
                            final ServiceCallback callback) {
        getLogger().log(Level.FINEST, "Called Open Service");

        final ServiceLookupRequest request = new ServiceLookupRequest(uri);
        int jobId = nextRequestId();

        lock.lock();
        try {
            pendingOpens.put(cid, new PendingOpen(request,
                                                   jobId));
        } finally {
            lock.unlock();
        }

        this.queueOpen(jobId, request, new ServiceCallback() {
            @Override
            public void onComplete(OperationResult result,
                                   RequestMessage service) {
                onOpenServiceComplete(request, result,
                                      service, cid, callback);
            }

        });
    }

    /**
     * Opens the service as open does, and reports the outcome to the listener.
     */
    public void subscribe(String uri, CorrelationID cid,
                          final ServiceListener listener) {
        open(uri, cid, new ServiceCallback() {
            @Override
            public void onComplete(OperationResult result,
                                   RequestMessage service) {
                listener.onServiceStatus(result, service);
            }
        });
    }

    /**
     * Registers the service as registerService does, and reports the outcome to the listener.
     */
    public void subscribeWithParams(String uri, RequestContext context,
                                    CorrelationID cid, RequestOptions options,
                                    final ServiceListener listener) {
        registerService(uri, context, cid, options, new ServiceCallback() {
            @Override
            public void onComplete(OperationResult result,
                                   RequestMessage service) {
                listener.onServiceStatus(result, service);
            }
        });
    }

    /**
     * Runs as the job's callback, before its queue moves on. On success the service is stored
     * under the requested lookup; then a ServiceOpened or ServiceOpenFailure event carrying the
     * cid is dispatched, and the caller's callback runs last.
     */
    private void onOpenServiceComplete(ServiceLookupRequest lookup,
                                           OperationResult result,
                                           RequestMessage service,
                                           CorrelationID cid,
                                           ServiceCallback callback)
    {
        getLogger().log(Level.FINEST, "In openserviceCb");

        lock.lock();
        try {
            pendingOpens.remove(cid);
        } finally {
            lock.unlock();
        }

        EventBase event;
        if(result.isError()) {
            event = EventFactoryRegistry.createServiceStatusEvent(
                    newEventContext()
                  , openFailureName
                  , result.getSource(), result.getCode(), result.getCategory()
                  , result.getDescription()
                  , result.getDetails()
                  , cid
                  , lookup.toString());
        }
        else {
            // The put is made under the map's monitor so that findServiceById does not scan while
            // it happens.
            synchronized(services) {
                services.put(lookup, service);
            }

            event = EventFactoryRegistry.createServiceStatusEvent(newEventContext(),
                                                   openedName, cid, lookup.toString());
        }

        // No status event is pushed for the admin service
        if ((null != event) &&
            (!lookup.equals("//blp/admin"))) {
            eventHandler.dispatch(event);
        }

        if (null != callback) {
            callback.onComplete(result, service);
        }
    }

    private SchemaDefinitions newEventContext() {
        return EventFactoryRegistry.getAdminSchema().getSession();
    }

    private Logger getLogger()
    {
        return logger;
    }

    /**
     * Queues a registration job with no abort action, so cancelling it while it runs ends it at
     * once with an error. The job stays at the head of its queue until the first registration
     * outcome reaches its callback; with no active connection, that waits until onConnectionReady
     * sends the request.
     */
    public void registerService(String uri,
                                final RequestContext context,
                                final CorrelationID cid,
                                RequestOptions options,
                                final ServiceCallback callback) {
        getLogger().log(Level.FINEST, "In registerService");

        final ServiceLookupRequest request = new ServiceLookupRequest(uri);
        int jobId = nextRequestId();
        // Final copy captured by the anonymous classes below.
        final int id = jobId;
        lock.lock();
        try {
            pendingOpens.put(cid, new PendingOpen(request, jobId));
        } finally {
            lock.unlock();
        }

        // Priority is copied only when options are given. The group id falls back to this
        // manager's random groupId when the options, their group id or its text is missing; for
        // example, a group of "" registers under groupId, while "g1" is kept.
        final RequestOptions registerOptions = new RequestOptions();
        if (options != null) {
            registerOptions.setServicePriority(options.getServicePriority());
        }
        if (options == null || options.getGroupId() == null || options.getGroupId().length() == 0) {
            registerOptions.setGroupId(groupId);
        }
        else {
            registerOptions.setGroupId(options.getGroupId());
        }

        JobAction action = new JobAction() {

            @Override
            public void execute(ServiceCallback cb) {
                registerServiceImpl(id, request, context, cid,
                                    registerOptions, cb);
            }

        };

        ServiceCallback completion = new ServiceCallback() {

            @Override
            public void onComplete(OperationResult result,
                    RequestMessage service) {
                onRegisterComplete(result, service,
                                   request, cid, callback);
            }

        };
        jobManager.submit(id, request, "registerService",
                          action, null, completion);
    }

    void registerServiceImpl(final int jobId,
                             final ServiceLookupRequest service,
                             final RequestContext context,
                             final CorrelationID cid,
                             final RequestOptions options,
                             final ServiceCallback callback) {
        getLogger().log(Level.FINEST, "In registerServiceImpl");

        RequestMessage impl = getService(service);
        if (null != impl) {
            if (impl.isRegistered()) {
                // Reuse requires the same RequestContext instance, compared by reference, plus an
                // equal group id and the same priority.
                if (impl.getRequestContext() == context
                    && options.getGroupId().equals(impl.getGroupId())
                    && (options.getServicePriority() == impl.getPriority())) {

                    // Use existing service registration if matches the
                    // previous registration. Report service as registered
                    // and do not go to the standard registration flow
                    callback.onComplete(OperationResult.SUCCESS, impl);
                } else {
                    // Previous registration was done via different context
                    // or the new options do not match the old ones

                    String msg = "Service " + service
                        + " has already been registered";
                    callback.onComplete(new OperationResult(1,
                            msg, "ServiceManager"), impl);
                }
            } else {
                // Service previously opened for consumption

                String msg = "Service " + service
                    + " has already been opened";

                // A service opened for consumption cannot be registered, and no service is passed
                // back.
                callback.onComplete(new OperationResult(1,
                        msg, "ServiceManager"), null);
            }

            return;
        }

        // A new service is fetched first; onResolutionOpen then decides whether a resolution
        // service has to be opened before registering.
        fetchService(jobId, service, new ServiceCallback() {
            @Override
            public void onComplete(OperationResult result,
                                   RequestMessage opened) {
                onResolutionOpen(result, opened, jobId, service, context,
                                 cid, options, callback);
            }

        });
    }

    /**
     * When the fetched service names a resolution service other than itself, that service is
     * opened through openServiceImpl under the same job id, and registration continues in
     * onResolutionServiceOpened. Otherwise registration continues directly with no resolved
     * service. A failed fetch goes straight to onResolutionOpenToRegister, which passes the
     * failure on.
     */
    private void onResolutionOpen(OperationResult result,
                                       final RequestMessage resolved,
                                       final int jobId,
                                       final ServiceLookupRequest service,
                                       final RequestContext context,
                                       final CorrelationID cid,
                                       final RequestOptions options,
                                       final ServiceCallback callback)
    {
        assert result.isError() || null != resolved;

        getLogger().log(Level.FINEST, "In opentoResolutionCb");
        if(!result.isError()) {
            if(resolved.hasResolutionService()
                    && !service.equals(resolved.getResolutionServiceName())) {
                // Open the service this one resolves to

                final ServiceLookupRequest resolveRequest =new ServiceLookupRequest(resolved.getResolutionServiceName());
                openServiceImpl(jobId, resolveRequest, new ServiceCallback() {
                    @Override
                    public void onComplete(OperationResult result2,
                                           RequestMessage service2) {
                        onResolutionServiceOpened(result2, resolved,
                            service2, service, context, cid, options, callback);
                    }
                });
                return;
            }
        }

        onResolutionOpenToRegister(result, resolved, null, service,
            context, cid, options, callback);

    }
    /**
     * Sends the service tier id over one connection. The response is only logged, so its outcome
     * does not change the registration result.
     */
    private void registerResolveService(int ticket,
                                         RequestContext context,
                                         CompositeId connection)
    {
        getLogger().log(Level.FINEST, "In registerResolveService");
        commHandler.sendRequestById(ticket, context,
           new ResponseCallback() {
              @Override
              public void onResponse(SendStatus status,
                                     OperationResult result) {
                  getLogger().log(Level.FINER, "Received registerResolveService result %1$s",
                          result.toString());
              }
          }, connection);
    }

    /**
     * On success the resolution service is stored under its own name so that lookups by that name
     * find it; on failure nothing is stored. In both cases the resolution service's result decides
     * whether the original registration goes on.
     */
    private void onResolutionServiceOpened(OperationResult result,
                                            RequestMessage resolved,
                                            RequestMessage resolvedService,
                                            ServiceLookupRequest serviceName,
                                            RequestContext context,
                                            CorrelationID cid,
                                            RequestOptions options,
                                            ServiceCallback callback)
    {
        getLogger().log(Level.FINEST, "In resolutionServiceOpenCb");

        if(!result.isError()) {
            ServiceLookupRequest lookUpname = new ServiceLookupRequest(resolved.getResolutionServiceName());
            synchronized(services) {
                services.put(lookUpname, resolvedService);
            }
        }
        onResolutionOpenToRegister(result, resolved, resolvedService, serviceName,
            context, cid, options, callback);
    }

    /**
     * Stores the context, group and priority on the service before sending, because
     * registerServiceImpl, onConnectionReady and resendRegistration read them back from the
     * RequestMessage.
     */
    private void onResolutionOpenToRegister(OperationResult result,
                                             RequestMessage resolved,
                                             RequestMessage resolvedService,
                                             ServiceLookupRequest serviceName,
                                             RequestContext context,
                                             CorrelationID cid,
                                             RequestOptions options,
                                             ServiceCallback callback)
    {
        getLogger().log(Level.FINEST, "In resolutionOpenToRegisterCb");

        if(!result.isError()) {
            resolved.setRequestContext(context);
            resolved.setGroupId(options.getGroupId());
            resolved.setPriority(options.getServicePriority());

            if(!resolved.isRestricted()) {
                // Registers over the active connections by order of preference.
                addPendingRegistration(resolved, context, options,
                                       new ServiceCallback() {

                    @Override
                    public void onComplete(OperationResult result,
                            RequestMessage service) {
                        callback.onComplete(result, service);
                    }
                });
                return;
            }
            else {
                // Ensure that RequestContext owns the authorized serviceids of resolved service.
                HashSet<Integer> serviceIds = new HashSet<Integer>();
                for (int i = 0; i < resolved.numOperations(); ++i) {
                    Integer id = resolved.findOperationByIndex(i).getOperationId();
                    if (!context.isPermitted(id)) {
                        serviceIds.add(id);
                    }
                }

                if (!serviceIds.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    boolean firstAdded = true;
                    sb.append("Contribution Register Failure, Service Ids: ");
                    for (Integer id : serviceIds) {
                        if (!firstAdded) {
                            sb.append(", ");
                        }
                        sb.append(id);
                        firstAdded = false;
                    }
                    sb.append(" not Authorized");
                    getLogger().log(Level.INFO, sb.toString());
                    // An authorization failure uses code -1 and category NOT AUTHORIZED, and the
                    // resolved service is still passed back.
                    result = new OperationResult(-1,
                                                 "Not Authorized",
                                                 "ServiceManager",
                                                 "NOT AUTHORIZED",
                                                 null);

                    callback.onComplete(result, resolved);
                    return;
                }
            }
        }
        // Reached for a failure from an earlier step and for a restricted service whose operations
        // are all permitted; the result is passed on unchanged.
        callback.onComplete(result, resolved);
    }

    /**
     * Runs as the registration job's callback. A service already in the map is, per the asserts,
     * the reused registration from registerServiceImpl and is not stored again; otherwise the
     * event factory is attached and the service is stored. A ServiceRegistered or
     * ServiceRegisterFailure event is dispatched, followed by the caller's callback and then the
     * listener set through addServiceListener.
     */
    private void onRegisterComplete(OperationResult result,
                                     RequestMessage service,
                                     ServiceLookupRequest serviceName,
                                     CorrelationID cid,
                                     ServiceCallback callback)
    {
        getLogger().log(Level.FINEST, "In registerServiceCompeleteCb");

        EventBase event = null;
        if (!result.isError()){
            RequestMessage impl = getService(serviceName);
            boolean shouldRegister = true;
            if (null != impl) {
                assert (impl == service);
                assert (impl.isRegistered());
                shouldRegister = false;
            }

            if (shouldRegister) {
                service.setEventFactory(EventFactoryHolder.getFactory());

                synchronized (services) {
                    services.put(serviceName, service);
                }
            }

            event = EventFactoryRegistry.createServiceStatusEvent(
                    newEventContext(), registeredName, cid, serviceName.toString());
            getLogger().log(Level.FINEST, "Creating Register Success event");
        }
        else {
            event = EventFactoryRegistry.createServiceStatusEvent(
                    newEventContext(), registerFailureName, result.getSource(),
                    result.getCode(), result.getCategory(),
                    result.getDescription(), result.getDetails(), cid,
                    serviceName.toString());
            getLogger().log(Level.FINEST, "Creating Register Failure event");
        }

        if (null != event) {
            eventHandler.dispatch(event);
        }

        if (null != callback) {
            callback.onComplete(result, service);
        }

        if (null != registrationCallback) {
            registrationCallback.onServiceStatus(result, service);
        }
    }



    /**
     * Handles the reply to resendRegistration under stateLock. On SUCCESS the connection is
     * appended to the service's registered list, which exists because only services already in
     * registeredConnections are resent. A status event listing all of its addresses is dispatched,
     * and any service tier is registered on that connection. The connection leaves the in-progress
     * set whatever the outcome.
     */
    void onResolveResult(SendStatus status,
                         OperationResult result,
                         ServiceLookupRequest request,
                         CompositeId connection) {

        synchronized (this.stateLock) {
            if (status == SendStatus.SUCCESS) {
                LinkedList<CompositeId> conns =
                    registeredConnections.get(request);
                conns.add(connection);

                EventBase event = createStatusEvent(request,
                                                     conns);
                eventHandler.dispatch(event);

                // Check if we should also register resolve
                RequestMessage impl = getService(request);

                if (null != impl && null != impl.getServiceTier()) {
                    if (getLogger().isLoggable(Level.FINEST)) {
                        getLogger().finest("calling registerResolveService");
                    }
                    registerResolveService(impl.getServiceTier(),
                                           impl.getRequestContext(),
                                           connection);
                }
            }

            removeInProgress(request, connection);

        }
    }

    /**
     * Adds each connection in preference order; see addConnection.
     */
    void addConnections(LinkedList<CompositeId> list,
                         Set<CompositeId> connections,
                         RequestContext context) {

        for (CompositeId conn : connections) {
            addConnection(list, conn, context);
        }
    }


    /**
     * Connections the context has an option for go to the front and the rest to the back. With A
     * and C plain and B preferred, the list starts with B whatever order the set yields; a null
     * context prefers nothing.
     */
    void addConnection(LinkedList<CompositeId> list,
                        CompositeId conn,
                        RequestContext context) {

        if(context == null ||
           !context.hasOption(conn)) {
            list.addLast(conn);
        }
        else {
            list.addFirst(conn);
        }
    }

    /**
     * Builds the ordered connection list from the currently active connections, stores the
     * RegistrationState, replacing any earlier one for the same lookup, and tries to send. With no
     * active connection the list is empty, and the registration waits for onConnectionReady.
     */
    private void addPendingRegistration(RequestMessage service,
            RequestContext context,
            RequestOptions options,
            ServiceCallback callback) {
        synchronized(this.stateLock) {
            LinkedList<CompositeId> connections =
                             new LinkedList<CompositeId>();

            // Adds active connections by order of preference.
            addConnections(connections, activeConnections, context);
            ServiceLookupRequest service_lookup = service.getLookupRequest();
            RegistrationState state = new RegistrationState(service,
                                                                  connections,
                                                                  callback);
            pendingRegistrations.put(service_lookup, state);

            sendPendingRegistrations(service, context, options, callback);
        }
    }

    /**
     * Returns the send status, where 0 means sent. Only a sent request is recorded in
     * inProgressRegistrations, so a failed send leaves nothing for removeInProgress to clear.
     * Every caller holds stateLock.
     */
    private int sendRegisterSubscription(ServiceLookupRequest serviceName,
            RequestMessage message,
            RequestContext context,
            RequestOptions options,
            ResponseCallback responseCallback,
            CompositeId comp) {

        getLogger().log(Level.FINEST, "In sendRegisterSubscriptionService");

        int status = commHandler.sendRequest(message,
                                                     context,
                                                     options,
                                                     responseCallback,
                                                     comp);
        if (0 != status) {
            return status;
        }

        LinkedList<CompositeId> list = inProgressRegistrations.get(serviceName);
        if (null == list) {
            list = new LinkedList<CompositeId>();
            inProgressRegistrations.put(serviceName, list);
        }

        list.add(comp);
        return 0;
    }


    /**
     * Called under stateLock. Drops the connection from the service's in-progress list, and drops
     * the list once it is empty. When no registration is in progress anywhere, a waiting failover
     * callback fires once and is cleared.
     */
    private void removeInProgress(ServiceLookupRequest request,
                                   CompositeId connection) {

        LinkedList<CompositeId> list = inProgressRegistrations.get(request);
        if (null == list) {
            return;
        }

        list.remove(connection);

        if (list.size() == 0) {
            inProgressRegistrations.remove(request);
        }

        if (inProgressRegistrations.isEmpty() && failOverCallback != null)
        {
           if(getLogger().isLoggable(Level.FINEST))
               getLogger().finest("No  more registration in progress, calling the call back");
           failOverCallback.onFailOver();
           failOverCallback = null;
        }
    }

    /**
     * If no registration is in flight, the callback runs at once and is not kept. Otherwise it is
     * stored, replacing any earlier one, and removeInProgress runs it when the last in-flight
     * registration answers.
     */
    public void setFailOverCallback(FailOverCallback failOverCallback) {
        getLogger().log(Level.FINEST, "In FailOver");
        synchronized(this.stateLock) {
            if (inProgressRegistrations.isEmpty())
            {
                getLogger().log(Level.FINE, "No registration in progress, calling the call back");
                if (failOverCallback != null) {
                    failOverCallback.onFailOver();
                }
                return;
            }
            this.failOverCallback = failOverCallback;
        }
    }

    /**
     * Created once, on the first ready connection, from the session's protocol mode. For any other
     * mode the handler stays null and the check repeats on the next call.
     */
    private void ensureComm() {
        if (null != commHandler) return;

        SessionPlatform.ProtocolMode version = session.getProtocolMode();
        getLogger().log(Level.FINEST, "Loading ServiceManagerComm version = %1$s", version);

        if (SessionPlatform.ProtocolMode.PROTOCOL_V2 == version) {
            commHandler =
                new ServiceManagerCommV2(session, instanceId);
        }
        else if (SessionPlatform.ProtocolMode.PROTOCOL_V3 == version){
            commHandler =
                    new ServiceManagerCommV3(session, instanceId);
        }
        else {
            getLogger().warning("protocol is nether V2 nor V3");
        }
    }

    /**
     * Only the job manager is stopped; connections and registrations are left as they are.
     */
    public void stop() {
        jobManager.stop();
    }

    /**
     * Under stateLock, offers a newly active connection to every pending registration and resends
     * every existing registration over it.
     */
    public void onConnectionReady(CompositeId connection) {

        getLogger().log(Level.FINER,
                        "ServiceManagerImpl::connectionActive(%1$s)",
                        connection);

        synchronized (this.stateLock) {
            ensureComm();

            if(!activeConnections.add(connection)) {
                // Ensure there are no duplicate 'connectionActive' notifications
                getLogger().log(Level.INFO, "%1$s --> connectionActive : Skipping duplicate nontification",
                                connection);
                return;
            }

            // Add the connection to pending registrations
            Iterator<Map.Entry<ServiceLookupRequest,
                RegistrationState>> it =
                pendingRegistrations.entrySet().iterator();

            while(it.hasNext()) {
                Map.Entry<ServiceLookupRequest,
                    RegistrationState> entry = it.next();
                ServiceLookupRequest name = entry.getKey();
                RegistrationState pending_registration = entry.getValue();
                // Services already registered over some connection are handled by the second loop.
                if(!registeredConnections.containsKey(name)) {
                    LinkedList<CompositeId> conns =
                            pending_registration.getConnections();
                    addConnection(conns, connection,
                        pending_registration.getService().getRequestContext());

                    // Send now if this is the only pending connection
                    // and no registration is in progress
                    if(conns.size() == 1
                        && !(inProgressRegistrations.containsKey(name))) {
                        // When other connections are already listed, the new one waits in the list
                        // for sendPendingRegistrations to reach it.
                        RequestMessage service =
                                pending_registration.getService();
                        // The options are rebuilt from the values onResolutionOpenToRegister
                        // stored on the service.
                        RequestOptions options = new RequestOptions();
                        options.setGroupId(service.getGroupId());
                        options.setServicePriority(service.getPriority());
                        sendPendingRegistrations(service, service.getRequestContext(),
                            options, pending_registration.getCallback());
                    }
                }
            }

            Iterator<Map.Entry<ServiceLookupRequest,
                LinkedList<CompositeId>>> it2 =
                    this.registeredConnections.entrySet().iterator();

            while(it2.hasNext()) {
                Map.Entry<ServiceLookupRequest,
                    LinkedList<CompositeId>> entry = it2.next();

                getLogger().log(Level.FINER,
                        "sendRegistrationRequest for already registered service %1$s",
                        entry.getKey());

                // Each registered service is sent again over the new connection, and
                // onResolveResult adds the connection to its list on success.
                resendRegistration(
                        getService(entry.getKey()), // The existing services
                        connection);
            }
        }
    }

    /**
     * Removes a lost connection from every registered service. For each service that had used it,
     * a status event with the remaining addresses is dispatched, even when no address is left.
     */
    public void connectionDown(CompositeId connection) {
        getLogger().log(Level.FINER,
                        "ServiceManagerImpl::connectionActive(%1$s)",
                        connection);

        synchronized (this.stateLock) {
            if(activeConnections.remove(connection) == false) {
                // Ignore notifications for unknown connections
                getLogger().log(Level.INFO, "%1$s --> connectionDown : Skipping down from unknown connection",
                            connection);
                return;
            }

            Iterator<Map.Entry<ServiceLookupRequest,
                LinkedList<CompositeId>>> it2 =
                    registeredConnections.entrySet().iterator();

            while(it2.hasNext()) {
                Map.Entry<ServiceLookupRequest,
                                LinkedList<CompositeId> > entry =
                                        it2.next();

                getLogger().log(Level.FINER,
                        "Removing Connection %1$s for service %2$s",
                        new Object[] { connection, entry.getKey() });

                LinkedList<CompositeId> conns = entry.getValue();
                boolean removed = conns.remove(connection);
                if (removed) {
                    EventBase event = createStatusEvent(entry.getKey(),
                                                         conns);
                    eventHandler.dispatch(event);
                }
            }
        }
    }

    /**
     * Maps each connection to the session's server address text, in list order, for the
     * availability event.
     */
    private EventBase createStatusEvent(ServiceLookupRequest service,
                                         List<CompositeId> conns) {

        List<String> serverAddressList = new ArrayList<String>();
        for(CompositeId conn : conns) {
            serverAddressList.add(session.getServerAddress(conn).toString());
        }

        return this.eventFactory.createStatusEvent(
                    newEventContext(),
                    service,
                    serverAddressList);
    }

    /**
     * Sends an already registered service's register request over one new connection with its
     * stored context, group and priority. The send status is not checked here; a failed send
     * records nothing in progress.
     */
    private void resendRegistration(final RequestMessage service,
                                    final CompositeId connection)
    {
        final ServiceLookupRequest serviceName = service.getLookupRequest();
        RequestOptions registerOptions = new RequestOptions();
        registerOptions.setGroupId(service.getGroupId());
        registerOptions.setServicePriority(service.getPriority());

        ResponseCallback cb = new ResponseCallback() {
            @Override
            public void onResponse(SendStatus sendStatus,
                                    OperationResult result) {
                onResolveResult(sendStatus, result, serviceName, connection);

            }
        };
        sendRegisterSubscription(serviceName, service,
                                 service.getRequestContext(),
                                 registerOptions, cb, connection);
    }

    /**
     * Takes connections from the front of the pending list until a send returns 0 or the list is
     * empty, so each connection is tried at most once for this service. For a list [B, A, C],
     * where B's send fails and A's returns 0, the loop stops with only C left. The entry stays in
     * the map so onRegistrationResponse can continue from there.
     */
    private void sendPendingRegistrations(final RequestMessage service,
            final RequestContext context,
            final RequestOptions registerOptions,
            final ServiceCallback callback) {
        final ServiceLookupRequest serviceName = service.getLookupRequest();
        RegistrationState regState =
                pendingRegistrations.get(serviceName);

        if(regState == null) {
            return;
        }

        List<CompositeId> connections = regState.getConnections();

        // Try the pending connections in order until a request is sent
        int status = 1;
        while (status != 0 && connections.size() > 0) {
            final CompositeId connection = connections.remove(0);
            status = sendRegisterSubscription(serviceName, service,
                                     context,
                                     registerOptions,
                                     new ResponseCallback() {
                @Override
                public void onResponse(SendStatus sendStatus,
                                        OperationResult result) {
                    onRegistrationResponse(sendStatus, result, serviceName,
                                           service, context, registerOptions,
                                           connection, callback);
                }

            }, connection);
        }

        if (status != 0) {
            getLogger().warning("Could not send Registration Request over any connection");
        }
    }

    /**
     * Runs under stateLock. The caller's callback is invoked only while the service has no
     * registered connection. A FAILED_TO_SEND response is never reported and moves on to the next
     * pending connection. Any other failure is reported and drops the pending registration. A
     * success records the connection, dispatches a status event and sends over the remaining
     * connections.
     */
    private void onRegistrationResponse(SendStatus status,
                                         OperationResult result,
                                         final ServiceLookupRequest serviceName,
                                         final RequestMessage service,
                                         final RequestContext context,
                                         RequestOptions registerOptions,
                                         CompositeId connection,
                                         ServiceCallback callback)
    {
        if (getLogger().isLoggable(Level.FINEST)) {
            getLogger().finest("handleRegistrationResponse called");
        }

        synchronized (this.stateLock) {

            if ((null == registeredConnections.get(serviceName)) &&
                    status != SendStatus.FAILED_TO_SEND) {
                // Report the result while the service has no registered
                // connection and the request has been sent

                if (status != SendStatus.SUCCESS) {
                    getLogger().log(Level.SEVERE,
                            "Service Register Failed for %1$s With DetailedResult = %2$s" +
                            "On Connection %3$s", new Object[] {
                                    serviceName, result, connection, });
                }

                callback.onComplete(result, service);
            }

            removeInProgress(serviceName, connection);

            // Any status other than SUCCESS and FAILED_TO_SEND is a definite refusal, so no
            // further connection is tried.
            if(status != SendStatus.SUCCESS
                    && status != SendStatus.FAILED_TO_SEND) {
                getLogger().log(Level.FINER,
                                    "Erasing serviceName %1$s from pendingRegistration Map."
                                    + "Registration failed with result code not FAILED_TO_SEND. " +
                                    "result: %2$s", new Object[] {
                                    serviceName, result.toString() });
                pendingRegistrations.remove(serviceName);
            }
            else {
                LinkedList<CompositeId> conns = null;

                if (status == SendStatus.SUCCESS){
                    conns = registeredConnections.get(serviceName);
                    if (null == conns) {
                        conns = new LinkedList<CompositeId>();
                        registeredConnections.put(serviceName, conns);
                    }
                    conns.add(connection);
                    EventBase event = createStatusEvent (serviceName, conns);
                    eventHandler.dispatch(event);

                    if (null != service.getServiceTier()) {
                        registerResolveService(service.getServiceTier(),
                                               context, connection);
                    }

                    // Register over the remaining pending connections
                    retryPendingRegistrations(serviceName, service, context,
                                              registerOptions, callback);
                } else {
                    // Sending failed; try the other pending connections
                    sendPendingRegistrations(service, context,
                                             registerOptions, callback);
                }
            }
        }
    }

    /**
     * After the first success, the request is sent over every remaining connection without
     * waiting. The pending entry is then removed, so that onConnectionReady treats the service as
     * registered.
     */
    private void retryPendingRegistrations(final ServiceLookupRequest serviceName,
            final RequestMessage service,
            final RequestContext context,
            final RequestOptions registerOptions,
            final ServiceCallback callback) {
        RegistrationState regState =
                pendingRegistrations.get(serviceName);

        if(regState == null) {
            return;
        }

        List<CompositeId> connections = regState.getConnections();

        // Each send's status is ignored; a failed send simply records nothing in progress for that
        // connection.
        while (connections.size() > 0) {
            final CompositeId connection = connections.remove(0);
            sendRegisterSubscription(serviceName, service,
                                     context,
                                     registerOptions,
                                     new ResponseCallback() {
                @Override
                public void onResponse(SendStatus sendStatus,
                                        OperationResult result) {
                    onRegistrationResponse(sendStatus, result, serviceName,
                                           service, context, registerOptions,
                                           connection, callback);
                }

            }, connection);
        }

        // Remove pending registrations and wait for the registration results

        pendingRegistrations.remove(serviceName);
    }

    /**
     * Ends the schema fetch that fetchService subscribed under this job id.
     */
    void abortOpen(int jobId) {
        objectFetcher.unsubscribe(jobId);
    }

    @Override
    public void cancelAll(List<CorrelationID> ids) {
        for(CorrelationID id : ids) {
            cancel(id);
        }
    }

    /**
     * Cancels the job recorded for this correlation id; an unknown id does nothing. lock is held
     * only for the lookup, so it is released before the job manager's lock is taken.
     */
    @Override
    public void cancel(CorrelationID id) {
        PendingOpen pendingOpen = null;
        lock.lock();
        try {
            pendingOpen = pendingOpens.get(id);
        } finally {
            lock.unlock();
        }

        if (null != pendingOpen) {
            jobManager.cancelJob(pendingOpen.getJobId(),
                                 pendingOpen.getService());
        }
    }

    /**
     * Only one listener is kept; a later call replaces it.
     */
    public void addServiceListener(ServiceListener listener) {
        this.registrationCallback = listener;
    }

    private final SessionPlatform session;
    /**
     * Opened and registered services by lookup request; writes are also made inside
     * synchronized(services).
     */
    private final ConcurrentHashMap<ServiceLookupRequest, RequestMessage> services;
    private final ServiceJobManager jobManager;
    private final SubscriptionRegistry objectFetcher;
    private final ResponseFactory eventFactory;
    private MessageListener eventHandler;
    private CorrelationMessageHandler connectionListener;


    /**
     * Guarded by stateLock; set by setFailOverCallback and cleared after it fires.
     */
    private FailOverCallback failOverCallback = null;

   // Active state
    private final Object stateLock = new Object();
    /**
     * stateLock guards this set and the three maps below. This set holds the connections reported
     * ready and not yet down, and add returning false marks a duplicate notification.
     */
    private final Set<CompositeId> activeConnections =
                            new HashSet<CompositeId>();
    /**
     * Registrations still waiting to be sent, with their connections left to try. An entry is
     * removed after the first success or after a definite failure.
     */
    private final HashMap<ServiceLookupRequest,RegistrationState>
                            pendingRegistrations =
                                new HashMap<ServiceLookupRequest,
                                    RegistrationState>();
    // Already registered services
    private final HashMap<ServiceLookupRequest, LinkedList<CompositeId> >
                            registeredConnections =
                                new HashMap<ServiceLookupRequest,
                                    LinkedList<CompositeId> >();
    // Registration requests that have been sent
    private final HashMap<ServiceLookupRequest, LinkedList<CompositeId> >
                            inProgressRegistrations =
                                new HashMap<ServiceLookupRequest,
                                    LinkedList<CompositeId> >();

    /**
     * Guards pendingOpens only.
     */
    final private Lock lock = new ReentrantLock();
    Vector<ServiceLookupRequest> pendingServices;
    private final Map<CorrelationID, PendingOpen> pendingOpens =
        new HashMap<CorrelationID, PendingOpen>();

    private final AtomicInteger requestCounter =
                            new AtomicInteger(0);

    private RequestSender commHandler;
    private Logger logger;
    /**
     * Random group id for this manager, used when a registration supplies none.
     */
    private final String groupId =
        RequestOptions.UuidGenerator.randomUuid();
    int instanceId;
    /**
     * Set when //blp/admin is opened and attached to every service opened after that.
     */
    private RequestMessage adminService;
    private ServiceListener registrationCallback;
}
