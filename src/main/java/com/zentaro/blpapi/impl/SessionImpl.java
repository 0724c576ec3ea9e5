/*
 * Coordinates a client session's lifecycle: it builds connection settings from the session
 * parameters, then wires a channel, an event transport and the request, service, subscription,
 * token and authorization managers around one shared correlation registry. Starting moves the
 * status from CLOSED to INPROGRESS and asks the connection manager to connect; a successful
 * connection opens the admin service, and its completion moves the status to ESTABLISHED and wakes
 * any thread blocked in start(). Public operations require ESTABLISHED, register each correlation
 * id with a removal listener before handing work to a manager, and remove it on completion or
 * cancel. Incoming channel messages are routed by dispatchMessage, connection changes arrive
 * through onConnectionStatus, and the status, pendingEventCount and serviceStatusHandler share
 * this object's monitor, on which start() and stop() wait.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.DuplicateCorrelationIDException;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.InvalidRequestException;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.RequestQueueOverflowException;
import com.zentaro.blpapi.SessionOptions;
import com.zentaro.blpapi.SubscriptionList;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Core session implementation: manages the connection, services,
 * subscriptions and requests of a session.
 * </p>
 */
public class SessionImpl {

    protected final SessionParameters sessionOptions;
    /**
     * Null selects pull mode: no EventDispatchWrapper is created, events are queued in the
     * transport for nextEvent/tryNextEvent, and those methods throw if a handler was given.
     */
    private final EventHandler eventHandler;
    protected final SessionPlatform channel;
    protected final AbstractEventSender dataSender;
    protected final RequestManager requestManager;
    private final SubscriptionManager2 subscriptionManager;
    /**
     * Shared registry from correlation id to the removal listener that handles its cancellation;
     * every request, subscription, service open and token call adds its id here first, so a
     * duplicate id is rejected before any manager sees the work.
     */
    protected CorrelationRegistry correlations;

    /**
     * The following factories are injected into the constructors.
     * <ul>
     * <li>ServiceManagerFactory
     * <li>ConnectionManagerFactory
     * <li>ChannelFactory
     * </ul>
     */
    public interface ServiceManagerFactory {
        /**
         * Lets callers supply their own service registry; the two-factory constructor supplies one
         * that builds a ServiceManager from the same arguments.
         */
        ServiceRegistry createServiceManager(SessionPlatform channel,
                                             AbstractEventSender sender,
                                             MessageListener adminHandler,
                                             int sessionId);
    }

    public interface ConnectionManagerFactory {
        /**
         * The delays, restart flag and attempt count come straight from the session parameters in
         * the main constructor; the default factory passes them unchanged to PlatformController.
         */
        SessionController createConnectionManager(SessionPlatform channel,
                                                  EventDispatcher eventDispatcher,
                                                  int minReconnectDelay,
                                                  long maxReconnectDelay,
                                                  boolean autoRestart,
                                                  int numStartAttempts,
                                                  int sessionId);
    }

    public interface ChannelFactory {
        /**
         * Receives the connection settings built in the main constructor, one per server address
         * used, and a filter whose accept call forwards every incoming message to dispatchMessage.
         */
        SessionPlatform createChannel(SessionPlatform.PlatformOptions channelOptions,
                                      List<Connection.ChannelSettings> connections,
                                      EventDispatcher eventDispatcher,
                                      SessionPlatform.MessageFilter msgfilter,
                                      int sessionId);
    }


    /**
     * Builds the default channel options used by the two shorter constructors; callers of the
     * longer constructors may pass their own options instead, and the main constructor then reads
     * port and retry interval from those.
     */
    public static SessionPlatform.PlatformOptions createChannelOptions(SessionParameters sessionOptions) {
        // Create SessionPlatform.PlatformOptions object using data from SessionOptions.
        SessionPlatform.PlatformOptions channelOptions = new SessionPlatform.PlatformOptions();
        // CONSUMER means the main constructor names the logger "blpapi.Session.<id>"; only options
        // whose authenticator is PUBLISHER get the ProviderSession logger name.
        channelOptions.setAuthenticator(ProcessType.CONSUMER);
        channelOptions.setClientMode(sessionOptions.getClientMode());
        String hostName = "FUNCTION: CONSUME\r\nAPIPLUS_SUPPORTED:1\r\n";
        channelOptions.setHostName(hostName);
        int deadPeerDetectionInterval = SessionUtil.DEAD_PEER_TIMEOUT;

        // Port 0 and the dead-peer timeout as retry interval are copied into every per-server
        // connection setting by the main constructor.
        channelOptions.setPort(0);
        channelOptions.setRetryInterval(deadPeerDetectionInterval);
        // The burst limit is taken from the maximum number of correlation ids, and the
        // pending-request limit is copied directly.
        channelOptions.setMaxBurst(sessionOptions.getMaxCorrelationIds());
        channelOptions.setMaxPendingRequests(sessionOptions.getMaxPendingRequests());
        return channelOptions;
    }

    /**
     * Identity state shared with the authorization manager; getSubscriptionSettings creates
     * request contexts from it.
     */
    private final IdentityStore sessionState = new IdentityStore();
    private final SessionEventManager transport;
    private final TimerEventManager eventDispatcher;
    private final AuthorizationManager authorizationManager;
    private final CorrelationMessageHandler authCompletionListener;
    /**
     * Number of user handler calls currently running; read and written only while holding this
     * object's monitor, and stop(SYNC) waits until it reaches zero.
     */
    private int pendingEventCount;
    /**
     * Per-thread flag set while the current thread is inside the user handler, so stop(SYNC)
     * called from a handler does not wait for its own callback to finish.
     */
    private ThreadLocal<Boolean> inEventHandler;
    /**
     * Lifecycle state; changed only under this object's monitor, through beginStart or
     * transitionState, and read through getState.
     */
    private SessionStatus sessionStatus;
    /**
     * Fixed id used for the admin schema download, so a second download attempt collides with it
     * in the registry and cancelAdminSchema can target it.
     */
    private CorrelationID schemaCorrelationId = new CorrelationID();
    protected final ServiceRegistry serviceManager;
    protected MessageListener adminHandler;
    private final TokenGenerator tokenManager;
    /**
     * Handler for messages with header flags 956; installed by beginStart only for auto-restart
     * sessions and replaced once the admin schema is downloaded. Written and read under this
     * object's monitor.
     */
    private MessageHandler serviceStatusHandler;
    protected final SessionController connectionManager;
    /**
     * Volatile so that failover callbacks and connection events on other threads see the latest
     * readiness.
     */
    private volatile boolean connectionReady = false;

    private static final Name SESSION_STARTED = Name.getName("SessionStarted");
    private static final Name SESSION_STARTUP_FAILURE = Name.getName("SessionStartupFailure");
    private static final Name SESSION_TERMINATED = Name.getName("SessionTerminated");
    private static final Name SESSION_CONNECTION_UP = Name.getName("SessionConnectionUp");
    private static final Name SESSION_CONNECTION_DOWN = Name.getName("SessionConnectionDown");
    private static final Name SERVICE_UP = Name.getName("ServiceUp");
    private static final Name SERVICE_DOWN = Name.getName("ServiceDown");

    private Logger logger;

    /**
     * Shared across all sessions in the process; the first session gets id 1, the next 2, and so
     * on. The id tags loggers and every manager.
     */
    private static AtomicInteger sessionCounter = new AtomicInteger();

    protected int sessionId;

    /**
     * Set when the primary connection changed while authorization requests were still pending, so
     * the resubscription is deferred until handleConnectionPrimaryChanged clears it.
     */
    private final AtomicBoolean reconfigurePending;
    /**
     * False until the first primary-connection change; that first change only marks the session
     * ready, while later ones trigger failover.
     */
    private final AtomicBoolean connectionSeen;
    /**
     * Serializes stopInternal, which can run both from stop() and from a task scheduled on
     * termination.
     */
    private final Object stopLock = new Object();

    /**
     * Specifies how the Session behaves while stopping.
     * <UL>
     * <LI>SYNC - block until pending event callbacks have completed
     * <LI>ASYNC - do not wait for pending event callbacks
     * </UL>
     */
    public static class StopOption {
        private String label;
        private int value;

        private StopOption(String label, int value) {
            this.label = label;
            this.value = value;
        }

        public String toString() {
            return label;
        }

        /**
         * SYNC maps to 0 and ASYNC to 1.
         */
        public int intValue() {
            return value;
        }

        public static final StopOption SYNC = new StopOption("SYNC", 0);

        public static final StopOption ASYNC = new StopOption("ASYNC", 1);
    }

    /**
     * An EventHandler is the object which will be notified when a Session
     * generates Events. The user should implement the processEvent method to
     * receive the Event objects.
     */
    public interface EventHandler {

        /**
         * This method will be called to deliver Event 'event'.
         *
         * @param event
         *            Event to deliver
         */
        void processEvent(Event event);
    }

    /**
     * Wraps the user handler so stop(SYNC) can track running callbacks and so an exception thrown
     * by the handler is logged instead of ending the dispatch thread.
     */
    private final class EventDispatchWrapper implements EventHandler {
        public void processEvent(Event event) {
            synchronized (SessionImpl.this) {
                // Counted before the handler runs so a concurrent stop(SYNC) sees the callback as
                // pending.
                ++pendingEventCount;
            }

            // Marks this thread as inside a callback; stop() reads it to avoid waiting on itself,
            // which would never finish since this callback's count only drops after stop returns.
            inEventHandler.set(Boolean.TRUE);

            try {
                // send event to the user handler
                eventHandler.processEvent(event);

            } catch (Exception e) {
                // Only Exception is caught; Errors thrown by the handler still propagate after the
                // finally block decrements the count.
                if (getLogger().isLoggable(Level.WARNING)) {
                    getLogger().log(Level.WARNING,
                            "Exception in " +
                                    "SessionImpl.this.d_eventHandler" +
                                    ".processEvent" +
                                    e.getMessage(),
                            e);
                }
            } finally {
                inEventHandler.set(Boolean.FALSE);
                synchronized (SessionImpl.this) {
                    // The last finishing callback wakes threads blocked in stop(SYNC); notifyAll
                    // also wakes start() waiters, which recheck their own condition and keep
                    // waiting.
                    if (--pendingEventCount == 0) {
                        SessionImpl.this.notifyAll();
                    }
                }
            }
        }
    }

    /**
     * Creates a new Session whose Events are delivered to the given
     * EventHandler, or queued for nextEvent() when it is null.
     **/
    public SessionImpl(SessionParameters sessionOptions,
                       EventHandler eventHandler,
                       ThreadPoolEventDispatcher dispatchOptions)
    {
        // Uses a channel factory that builds a ChannelGroup over the connection settings, then
        // continues with default service and connection managers.
        this(sessionOptions,
                eventHandler,
                dispatchOptions,
                new ChannelFactory() {
                    public SessionPlatform createChannel(SessionPlatform.PlatformOptions channelOptions,
                                                         List<Connection.ChannelSettings> entries,
                                                         EventDispatcher eventDispatcher,
                                                         SessionPlatform.MessageFilter msgfilter,
                                                         int sessionId) {
                        return new ChannelGroup(channelOptions,
                                entries,
                                eventDispatcher,
                                msgfilter,
                                sessionId);
                    }
                });
    }

    /**
     * Creates a new Session using the given channel factory.
     **/
    public SessionImpl(SessionParameters sessionOptions,
                       EventHandler eventHandler,
                       ThreadPoolEventDispatcher dispatchOptions,
                       ChannelFactory channelFactory) {
        // Builds default channel options from the session parameters and supplies factories for
        // ServiceManager and PlatformController.
        this(sessionOptions,
                eventHandler,
                dispatchOptions,
                createChannelOptions(sessionOptions),
                channelFactory,
                new ServiceManagerFactory() {
                    public ServiceRegistry createServiceManager(SessionPlatform channel,
                                                                AbstractEventSender sender,
                                                                MessageListener adminHandler,
                                                                int sessionId) {
                        return new ServiceManager(channel,
                                sender,
                                adminHandler,
                                sessionId);
                    }
                },
                new ConnectionManagerFactory() {
                    public SessionController createConnectionManager(SessionPlatform channel,
                                                                     EventDispatcher eventDispatcher,
                                                                     int minReconnectDelay,
                                                                     long maxReconnectDelay,
                                                                     boolean autoRestart,
                                                                     int numStartAttempts,
                                                                     int sessionId) {
                        return new PlatformController(channel,
                                eventDispatcher,
                                minReconnectDelay,
                                maxReconnectDelay,
                                autoRestart,
                                numStartAttempts,
                                sessionId);
                    }
                });
    }

    /**
     * Creates a new Session with the default event dispatcher and the
     * given channel options and factories.
     **/
    public SessionImpl(SessionParameters sessionOptions,
                       EventHandler eventHandler,
                       ThreadPoolEventDispatcher dispatchOptions,
                       SessionPlatform.PlatformOptions channelOptions,
                       ChannelFactory channelFactory,
                       ServiceManagerFactory serviceManagerFactory,
                       ConnectionManagerFactory connectionManagerFactory)
    {
        // Passing a null event dispatcher makes the main constructor create a default
        // TimerEventManager.
        this(sessionOptions,
                eventHandler,
                dispatchOptions,
                null,
                channelOptions,
                channelFactory,
                serviceManagerFactory,
                connectionManagerFactory);
    }


    /**
     * Creates a new Session with the given event dispatcher, channel
     * options and factories. A null event dispatcher selects the default one.
     **/
    public SessionImpl(SessionParameters sessionOptions,
                       EventHandler eventHandler,
                       ThreadPoolEventDispatcher dispatchOptions,
                       TimerEventManager eventDispatcher,
                       SessionPlatform.PlatformOptions channelOptions,
                       ChannelFactory channelFactory,
                       ServiceManagerFactory serviceManagerFactory,
                       ConnectionManagerFactory connectionManagerFactory)
    {
        // Construction order matters: the channel, transport and managers below depend on the
        // dispatcher, the logger and the loaded admin schema set up in between.
        this.sessionOptions = sessionOptions;
        this.eventHandler = eventHandler;
        this.correlations = new CorrelationRegistry();

        // Assigned before the logger is created because the logger name includes the session id.
        sessionId = sessionCounter.incrementAndGet();

        // Initialize the event dispatcher
        try {
            // A caller-supplied dispatcher is used as is; only a null one is replaced, and failure
            // to create it becomes an IllegalStateException.
            if (eventDispatcher == null) {
                eventDispatcher = new TimerEventManager();
            }
        } catch (IOException e) {
            throw new IllegalStateException(
                    "Unable to create default EventDispatcher", e);
        }
        this.eventDispatcher = eventDispatcher;

        inEventHandler = new ThreadLocal<Boolean>();
        pendingEventCount = 0;
        // Every session begins CLOSED, the only state from which beginStart proceeds.
        sessionStatus = SessionStatus.SESSION_CLOSED;

        // Provider-style options (authenticator PUBLISHER) log under ProviderSession, all others
        // under Session, each suffixed with the session id.
        logger = channelOptions.getAuthenticator() == ProcessType.PUBLISHER ?
                LoggerFactory.getLogger("blpapi.ProviderSession." + sessionId) :
                LoggerFactory.getLogger("blpapi.Session." + sessionId);
        logger.info(UserAgentInfo.getUserAgent());
        logger.info(this.sessionOptions.toString());

        // Convert SessionOptions.ServerAddress to Connection.ChannelSettings
        List<Connection.ChannelSettings> connections = new ArrayList<Connection.ChannelSettings>();
        SessionOptions.ServerAddress[] servers = this.sessionOptions.getServerAddresses();
        int numConnections = servers.length;
        // In DAPI mode only the first server address is used: with three addresses a warning is
        // logged and numConnections drops to 1, so one connection setting is built.
        if (this.sessionOptions.getClientMode() ==
                SessionOptions.ClientMode.DAPI &&
                numConnections > 1)
        {
            logger.log(Level.WARNING,
                    "Multiple hosts are not supported for DAPI " +
                    "mode. Using host %1$s",
                    servers[0]);
            numConnections = 1;
        }

        int connectTimeout = this.sessionOptions.getConnectTimeout();
        int retryTimeout = this.sessionOptions.getKeepAliveResponseTimeout();
        int deadPeerDetectionInterval = SessionUtil.DEAD_PEER_TIMEOUT;
        // A non-zero dead-peer interval, given in seconds, caps both timeouts. For example, an
        // interval of 10 with a 20000 ms connect timeout lowers it to 10000, and a 5000 ms
        // keep-alive response timeout drops to 10000 / 4 = 2500.
        if (deadPeerDetectionInterval != 0) {
            if (deadPeerDetectionInterval * 1000 < connectTimeout) {
                connectTimeout = deadPeerDetectionInterval * 1000;
            }

            if (deadPeerDetectionInterval * 1000 / 4 < retryTimeout) {
                retryTimeout = deadPeerDetectionInterval * 1000 / 4;
            }
        }

        // One connection setting per address used, all sharing the clamped timeouts computed
        // above.
        for (int i = 0; i < numConnections; i++) {
            Connection.ChannelSettings connection = new Connection.ChannelSettings();
            connection.setServerAddress(servers[i]);

            connection.setConnectTimeout(connectTimeout);
            connection.setRetryTimeout(retryTimeout);
            // Each setting allows a single attempt; reconnection is driven through the connection
            // manager built later with the reconnection interval and restart flag.
            connection.setMaxAttempts(1);
            // Port and retry interval come from the channel options passed in, which may differ
            // from createChannelOptions when a caller supplies its own.
            connection.setPort(channelOptions.getPort());
            connection.setRetryInterval(channelOptions.getRetryInterval());
            connection.setKeepAlive(this.sessionOptions.getKeepAliveRequestInterval());
            connections.add(connection);
        }

        // create a session platform whose incoming messages are
        // routed through dispatchMessage
        this.channel =
                channelFactory.createChannel(channelOptions,
                        connections,
                        this.eventDispatcher,
                        new SessionPlatform.MessageFilter() {
                            public boolean accept(ProtocolMessage header,
                                                  ByteBuffer payload,
                                                  CompositeId id) {
                                // Returning true consumes the message; dispatchMessage returns
                                // false for message types this session does not handle.
                                return dispatchMessage(header, payload, id);
                            }
                        },
                        sessionId);

        // The constructions below call getSessionContext, which reads
        // EventFactoryRegistry.getAdminSchema(); a failed load stops construction here with a
        // RuntimeException.
        if (!EventFactoryRegistry.loadAdminSchema()) {
            getLogger().log(Level.SEVERE, "Failed to load admin schema");
            throw new RuntimeException("Failed to load admin schema");
        }

        // A user handler is wrapped in EventDispatchWrapper; without one the transport receives
        // null and queues events for nextEvent.
        this.transport = new SessionEventManager(
                null != eventHandler
                        ? new EventDispatchWrapper() : null,
                dispatchOptions,
                this.sessionOptions,
                getSessionContext(),
                sessionId);

        // The transport's normal callback is the channel through which the request, service, token
        // and authorization managers and the session itself publish events.
        this.adminHandler = this.transport.getNormalEventCallback();

        this.dataSender = new RequestProviderImpl(channel, this.eventDispatcher, sessionId);
        this.requestManager = new RequestManager(dataSender, getSessionContext(),
                adminHandler,
                sessionId);
        this.serviceManager =  serviceManagerFactory.createServiceManager(
                                    channel,
                                    dataSender,
                                    adminHandler,
                                    sessionId);

        // Subscriptions publish through the transport's last and priority callbacks rather than
        // adminHandler.
        this.subscriptionManager = new SubscriptionManager2(this.sessionOptions,
                getSessionContext(),
                transport.getLastEventCallback(),
                transport.getPriorityEventCallback(),
                this.serviceManager,
                dataSender,
                sessionId);

        tokenManager = new TokenGenerator(dataSender, adminHandler, sessionId);
        // Shares sessionState, the data sender and the token manager, and publishes results
        // through adminHandler.
        authorizationManager = new AuthorizationManager(this.channel,
                this.sessionState,
                this.dataSender,
                tokenManager,
                this.adminHandler,
                this.sessionOptions.getCompat33x(),
                sessionId);

        // Used on cancel of authorization requests: each cancelled id is passed to the
        // authorization manager so its pending authorization is dropped.
        authCompletionListener = new CorrelationMessageHandler() {
            public void notifyCorrelated(List<CorrelationID> cids, List<TypedIdentifier> ids) {
                for (CorrelationID cid : cids) {
                    authorizationManager.cancelAuthorization(cid);
                }
            }
        };

        // Reconnect timing and restart behavior come from the session parameters; the connection
        // manager's status changes reach this session through the callbacks passed in beginStart.
        connectionManager = connectionManagerFactory.createConnectionManager(
                                channel,
                                this.eventDispatcher,
                                this.sessionOptions.getConnectTimeout(),
                                this.sessionOptions.getReconnectionInterval(),
                                this.sessionOptions.isAutoRestart(),
                                this.sessionOptions.numStartAttempts(),
                                sessionId);

        // Both flags start false; connectionSeen flips on the first primary-connection change.
        reconfigurePending = new AtomicBoolean(false);
        connectionSeen = new AtomicBoolean(false);
    }

    /**
     * Blocks until startup finishes. Returns false at once if the session is not CLOSED or the
     * start request fails, and otherwise true only if the status settled on ESTABLISHED.
     */
    public boolean start() throws InterruptedException {

        if (!beginStart())
        {
            return false;
        }

        synchronized (this) {
            // Woken by notifyAll from handleStartResult, onAdminSchemaDownloaded and
            // onConnectionTerminated; the loop rechecks because notifyAll also fires for finished
            // event callbacks.
            while (sessionStatus == SessionStatus.SESSION_INPROGRESS) {
                this.wait();
            }
            logger.log(Level.FINER,
                    "Start returning with SessionStatus %1s",
                    sessionStatus);
            // A start cancelled by stop or failed during connection leaves the status at STOPPED,
            // so false is returned.
            if (sessionStatus != SessionStatus.SESSION_ESTABLISHED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Non-blocking variant: progress and failures after this call are reported only as events.
     */
    public void startAsync() {

        if (!beginStart()) {
            throw new IllegalStateException("Failed to start Session.");
        }
    }

    /**
     * Moves the session from CLOSED to INPROGRESS and starts connecting. No shown code returns the
     * status to CLOSED, so a session can be started only once.
     */
    public boolean beginStart() {

        synchronized (this) {
            // A second call while starting or after starting returns false without side effects.
            if (sessionStatus != SessionStatus.SESSION_CLOSED)
            {
                logger.log(Level.FINER,
                        "Session is starting or started %1$s",
                        sessionStatus);
                return false;
            }
            // Set before connecting so stop() can turn an in-progress start into CANCELLED.
            sessionStatus = SessionStatus.SESSION_INPROGRESS;

            // The dispatcher is enabled before connecting because the connection manager and
            // channel were built on it.
            eventDispatcher.enable();

            if (!this.transport.start()) {
                return false;
            }

            // register for a callback to get notified of service status
            if (sessionOptions.isAutoRestart() && sessionOptions.numStartAttempts() > 1) {
                // With auto-restart and more than one start attempt, a temporary handler watches
                // service-status messages during startup; with a single attempt the field stays
                // null and such messages are ignored until the schema download installs the full
                // handler.
                this.serviceStatusHandler = new MessageHandler() {
                    public void onMessage(ProtocolMessage header, ByteBuffer data)
                    {

                        handleServiceStatus(header, data,
                                new ServiceStatusCallback() {
                                    public void onServiceStatus(int serviceId, int statusCode)
                                    {
                                        // Only a status code of 0 for service 90 reaches
                                        // cancelAdminSchema; other services and codes are only
                                        // logged.
                                        boolean connecting = statusCode == 0;
                                        logger.log(Level.FINE,"Caught errorcomm for %1$s", serviceId);
                                        // service 90 going down cancels the admin schema download
                                        if (connecting && serviceId == 90) {
                                            cancelAdminSchema();
                                        }
                                    }
                                });
                    }
                };
            }

            // The connect result goes to handleStartResult, which returns 0 on success; later
            // connection changes go to onConnectionStatus. A non-zero return from start makes
            // beginStart return false.
            return 0 == connectionManager.start(
                            new SessionController.EventHandler() {
                                public int onConnectionStatus(SessionPlatform.ConnectionStatus status,
                                                    CompositeId id) {
                                    return handleStartResult(status);
                                }
                            },
                            new SessionController.StatusListener() {
                                public void onEvent(CompositeId connectionId,
                                        SessionController.Event change) {
                                    onConnectionStatus(connectionId, change);
                                }
                            });
        }
    }

    /**
     * Cancels or ends the session, stops the managers, runs the subclass hook, optionally waits
     * for running callbacks, then shuts down event delivery.
     */
    public void stop(StopOption option) throws InterruptedException {
        logger.log(Level.FINE, "Stop called with StopOption = %1$s",
                    option.toString());

        // Cancel a pending start, or mark an established session as stopping.
        if (!transitionState(SessionStatus.SESSION_INPROGRESS,
                             SessionStatus.SESSION_CANCELLED)) {
            // An INPROGRESS session becomes CANCELLED so the startup path reports failure; an
            // ESTABLISHED one becomes STOPPING so the terminated event is published once the
            // connection ends. Other states are left as they are.
            transitionState(SessionStatus.SESSION_ESTABLISHED,
                            SessionStatus.SESSION_STOPPING);
        }

        // Managers are stopped before waiting so no new work is issued while callbacks drain.
        stopInternal();
        // Hook for subclasses, run after the managers stop but before waiting on callbacks.
        onStop(option);

        Boolean isInEventHandler = inEventHandler.get();
        // SYNC waits only outside a callback; a null flag means this thread never entered the user
        // handler.
        if (option == StopOption.SYNC && (isInEventHandler == null || !isInEventHandler)) {
            synchronized (this) {
                while (pendingEventCount > 0) {
                    wait();
                }
            }
        }
        // Dispatch mode is set before the dispatcher shuts down, so the transport knows how the
        // stop was requested.
        transport.setDispatchMode(option);
        eventDispatcher.shutdown();
    }

    /**
     * Empty by default; subclasses override to add their own stop steps.
     */
    protected void onStop(StopOption option) {
    }

    /**
     * Compare-and-set on the status under this object's monitor; returns true only when the status
     * was expected, so of two racing transitions from the same state only one wins.
     */
    boolean transitionState(SessionStatus expected, SessionStatus next) {
        synchronized (this) {
            if (sessionStatus == expected) {
                sessionStatus = next;
                return true;
            }
            return false;
        }
    }

    /**
     * Synchronized so callers on other threads see the latest status written under the monitor.
     */
    SessionStatus getState() {
        synchronized (this) {
            return sessionStatus;
        }
    }

    public Event nextEvent() throws InterruptedException,
        IllegalStateException {
        // Passes a timeout of 0; what 0 means is decided by the transport's nextEvent.
        return nextEvent(0);
    }

    /**
     * Only valid when the session was built without an event handler, since events are then queued
     * in the transport instead of pushed.
     */
    public Event nextEvent(long timeout) throws InterruptedException,
                                                IllegalStateException {
        if (eventHandler != null) {
            throw new IllegalStateException("nextEvent cannot be used in " +
                    "conjunction with a event handler");
        }
        return transport.nextEvent(timeout);
    }

    /**
     * Non-blocking variant of nextEvent with the same handler restriction.
     */
    public Event tryNextEvent() {
        if (eventHandler != null) {
            throw new IllegalStateException("tryNextEvent cannot be used in" +
                    " conjunction with a event handler");
        }
        return transport.tryNextEvent();
    }


    /**
     * Returns once the open is issued; the correlation id stays registered with the service
     * manager's removal listener until the completion callback removes it.
     */
    public void openServiceAsync(String serviceUri, final CorrelationID correlationId)
        throws DuplicateCorrelationIDException
    {
        if (getState() != SessionStatus.SESSION_ESTABLISHED) {
            throw new IllegalStateException("Session Not Started");
        }
        // A non-zero result from add means the id is already registered, and the open is not
        // attempted.
        if (0 != correlations.add(correlationId, serviceManager.getRemovalListener())) {
            throw new DuplicateCorrelationIDException(
                "Non unique correlation Id: " + correlationId);
        }

        serviceManager.open(serviceUri,
                correlationId,
                new ServiceCallback() {
                    public void onComplete(OperationResult status, RequestMessage service)
                    {
                        correlations.remove(correlationId);
                    }
                });
    }

    /**
     * Requests a token under the given id, optionally through an event queue, and returns the same
     * id. The registry entry is removed when the token manager reports completion or when the id
     * is cancelled.
     */
    public CorrelationID generateToken(final CorrelationID correlationId,
                                       final EventQueue eventQueue)
        throws IllegalStateException, InterruptedException
    {
        if (getState() != SessionStatus.SESSION_ESTABLISHED) {
            throw new IllegalStateException("Session Not Started");
        }
        logger.log(Level.FINE, "Requested to generate token for : %1$s",
                correlationId);

        // with protocol V3, tell the token manager how many connections
        // to expect
        if (channel.getProtocolMode() == SessionPlatform.ProtocolMode.PROTOCOL_V3) {
            // Under protocol V3 the token manager is told to expect one response per configured
            // server address, for example 2 addresses give a count of 2.
            tokenManager.setRequestCount(sessionOptions.getServerAddresses().length);
        }

        // On cancel the queue subscription is dropped and the token manager cancels the pending
        // requests with the parsed request label.
        CorrelationMessageHandler listener = new CorrelationMessageHandler() {
            public void notifyCorrelated(List<CorrelationID> cid, List<TypedIdentifier> id) {
                if (eventQueue != null) {
                    eventQueue.unsubscribe(correlationId);
                }

                tokenManager.cancelRequests(cid, id);
            }
        };

        // The id is registered before the queue subscription and the token request, so a cancel
        // from the queue always finds it.
        if (0 != correlations.add(correlationId, listener)) {
            throw new DuplicateCorrelationIDException(correlationId.toString());
        }

        if (null != eventQueue) {
            // Cancelling through the queue goes through the session's cancel, which removes the id
            // and calls the listener above.
            eventQueue.subscribe(correlationId, new CancelCallback() {
                public void cancel(CorrelationID id) {
                    SessionImpl.this.cancel(id, null);
                }
            });
        }

        // The local address of the null connection id is sent with the authentication options.
        tokenManager.generateToken(correlationId,
                                  eventQueue,
                                  sessionOptions.authenticationOptions(),
                                  channel.getLocalAddress(CompositeId.getNullId()).getAddress(),
                                  new CorrelationCallback() {
            public void onCorrelation(CorrelationID id) {
                correlations.remove(correlationId);
                if (null != eventQueue) {
                    eventQueue.unsubscribe(correlationId);
                }
            }
        });
        return correlationId;
    }

    /**
     * Blocking variant of openServiceAsync: waits on a semaphore released by the completion
     * callback, then looks the service up by name.
     */
    public RequestMessage openService(final String uri, final CorrelationID correlationId)
        throws InterruptedException,
               DuplicateCorrelationIDException {
        if (getState() != SessionStatus.SESSION_ESTABLISHED) {
            throw new IllegalStateException("Session Not Started");
        }
        if (0 != correlations.add(correlationId, serviceManager.getRemovalListener())) {
            throw new DuplicateCorrelationIDException(
                    "Non unique correlation Id: " + correlationId);
        }

        final AtomicBoolean ok =  new AtomicBoolean(false);
        // Starts with no permits, so acquire blocks until the callback releases one; if the
        // callback runs before acquire, the permit is kept and acquire returns at once.
        final Semaphore isOpened = new Semaphore(0);

        serviceManager.open(uri,
                correlationId,
                new ServiceCallback() {
                    public void onComplete(OperationResult status, RequestMessage service)
                    {
                        ok.set(!status.isError());
                        correlations.remove(correlationId);
                        isOpened.release();
                    }
                });

        isOpened.acquire();

        // Returns null when the open reported an error; on success the service is found by its uri
        // in the service manager.
        return ok.get() ? getService(uri) : null;
    }

    /**
     * Looks up a service by name only; it does not open one.
     */
    public RequestMessage getService(String uri) {
        return serviceManager.getServiceByName(uri);
    }

    /**
     * Reserves every subscription's correlation id as a batch before subscribing, so a single
     * duplicate rejects the whole list and nothing is subscribed.
     */
    public void subscribe(SubscriptionList items,
                          RequestContext context,
                          String label)
        throws DuplicateCorrelationIDException, IllegalArgumentException
    {

        if (getState() != SessionStatus.SESSION_ESTABLISHED) {
            throw new IllegalStateException("Session Not Started");
        }

        // A null or empty list is rejected before any id is reserved.
        if (items == null || items.size() <= 0) {
            throw new IllegalArgumentException("No subscriptions specified");
        }

        reserveCorrelationIds(items, context, label);
        subscriptionManager.subscribe(items,
                context,
                label,
                new CorrelationObserver() {
                    @Override
                    public void onCorrelation(CorrelationID cid) {
                        // Each id is removed from the registry when the subscription manager
                        // reports it finished.
                        correlations.remove(cid);
                    }
                });
    }

    /**
     * All ids are checked and added while the registry's write lock is held, so no other thread
     * can add one of them between the check and the add.
     */
    private void reserveCorrelationIds(SubscriptionList items,
                                       RequestContext context,
                                       String label)
        throws DuplicateCorrelationIDException
    {
        // Reserve correlation ids for all subscriptions or fail if there is
        // already in use correlation id. The reservation is done in a batch
        // and rolled back on failure.

        int i = 0;
        int itemsCount = items.size();
        correlations.lockWrite();

        try {
            for (; i < itemsCount; ++i) {
                CorrelationID cid = items.get(i).correlationID();

                // A duplicate is also caught inside the same list: if items 0 and 3 share an id,
                // item 3 finds the entry added for item 0 and fails.
                if(correlations.getEntry(cid) != null) {
                    logger.log(Level.WARNING, "Non unique correlation Id: %1$s", cid);
                    throw new DuplicateCorrelationIDException("Non unique correlation Id: " + cid);
                }

                // The NoLock variant is required because the write lock is already held.
                correlations.addNoLock(cid, subscriptionManager.getCancelListener());
            }
        }
        finally {
            // i equals itemsCount only when every id was added. If item 2 of 5 fails, i stays 2
            // because the throw skips the increment, so ids 1 and 0 are removed and the failing
            // id, owned by someone else, is left untouched.
            if (i < itemsCount) {
                // release the ids reserved before the failing one
                for (--i; i >= 0; --i) {
                    CorrelationID cid = items.get(i).correlationID();
                    correlations.removeLocked(cid);
                }
            }

            correlations.unlockWrite();
        }

    }

    /**
     * Creates a fresh context from the shared identity state each time.
     */
    public RequestContext getSubscriptionSettings() {
        return sessionState.createContext();
    }

    /**
     * Modify the specified subscriptions with the specified priority and
     * options.
     *
     * @param subscriptions list of Subscription objects
     * @param priority      Subscription priority to set
     * @param label         String containing comma separated key/value pairs
     *                      to set as options.
     */
    public void modifySubscription(SubscriptionList subscriptions,
                                   Integer priority,
                                   String label)
            throws NotFoundException {

        // Forwards priority and options to the subscription manager, which throws
        // NotFoundException for unknown subscriptions.
        if (getState() != SessionStatus.SESSION_ESTABLISHED) {
            throw new IllegalStateException("Session Not Started");
        }
        subscriptionManager.resubscribe(subscriptions, priority, label);
    }

    /**
     * Returns the numeric value of the subscription's state, or throws NotFoundException when the
     * id has no subscription; no session state check is made.
     */
    public int subscriptionStatus(CorrelationID id)
            throws NotFoundException {
        Subscription2 sub = subscriptionManager.getSubscription(id);
        if (sub != null) {
            return sub.getState().value;
        }
        throw new NotFoundException();
    }

    /**
     * Returns the service name stored on the subscription, with the same NotFoundException rule as
     * subscriptionStatus.
     */
    public String subscriptionString(CorrelationID id)
            throws NotFoundException {
        Subscription2 sub = subscriptionManager.getSubscription(id);
        if (sub != null) {
            return sub.getServiceName();
        }
        throw new NotFoundException();
    }

    /**
     * Sends a normal request; on completion the queue subscription and the registry entry are both
     * removed, and on cancel the data sender's cancel listener handles the ids.
     */
    public void sendRequest(final RequestImpl request,
                            final RequestContext context,
                            final EventQueue eventQueue,
                            final CorrelationID correlationId,
                            String label)
        throws IllegalStateException,
               IllegalArgumentException,
               InvalidRequestException,
               RequestQueueOverflowException,
               DuplicateCorrelationIDException
   {
       if (getState() != SessionStatus.SESSION_ESTABLISHED) {
           throw new IllegalStateException("Session Not Started");
       }

       OperationImpl operation = request.getOperation();
       // Deprecated operations are authorization requests and must go through
       // sendAuthorizationRequest, which enforces the opposite check.
       if (operation.isDeprecated()) {
           throw new InvalidRequestException(
               "Invalid request Use sendAuthorizationRequest for: " +
               operation.name());
       }
       CorrelationMessageHandler listener = new CorrelationMessageHandler() {
           public void notifyCorrelated(List<CorrelationID> cid, List<TypedIdentifier> id) {
               if (eventQueue != null) {
                   eventQueue.unsubscribe(correlationId);
               }
               dataSender.getCancelListener().notifyCorrelated(cid, id);
           }
       };

       // Registration happens after validation, so an invalid request never occupies the id.
       if (correlations.add(correlationId, listener) != 0) {
           throw new DuplicateCorrelationIDException(correlationId.toString());
       }
       if (eventQueue != null) {
           eventQueue.subscribe(correlationId, new CancelCallback() {
               public void cancel(CorrelationID id) {
                   SessionImpl.this.cancel(id, null);
               }
           });
       }
       // The completion callback receives the id to remove, which unsubscribes it from the queue
       // before dropping it from the registry.
       requestManager.sendRequest(request,
               context,
               eventQueue,
               correlationId,
               label,
               new CorrelationCallback() {
                   public void onCorrelation(CorrelationID id) {
                       if (eventQueue != null) {
                           eventQueue.unsubscribe(id);
                       }
                       correlations.remove(id);
                   }
               });
   }

    /**
     * Sends an authorization request; only deprecated operations are accepted, and cancellation
     * reaches the authorization manager through authCompletionListener.
     */
    public void sendAuthorizationRequest(RequestImpl request,
                                         final RequestContext context,
                                         EventQueue eventQueue,
                                         final CorrelationID correlationId,
                                         String label)
            throws IllegalStateException,
                   InvalidRequestException,
                   RequestQueueOverflowException,
                   IOException,
                   DuplicateCorrelationIDException,
                   IllegalArgumentException
    {
        if (getState() != SessionStatus.SESSION_ESTABLISHED) {
            throw new IllegalStateException("Session Not Started");
        }

        OperationImpl operation = request.getOperation();
        if (!operation.isDeprecated()) {
            throw new InvalidRequestException(
                "Invalid authorization request. Use sendRequest for: " +
                operation.name());
        }

        final EventQueue queue = eventQueue;
        // On cancel the queue subscription is dropped before the authorization is cancelled.
        final CorrelationMessageHandler listener = new CorrelationMessageHandler() {
            public void notifyCorrelated(List<CorrelationID> cid, List<TypedIdentifier> id) {
                if (queue != null) {
                    queue.unsubscribe(correlationId);
                }
                authCompletionListener.notifyCorrelated(cid, id);
            }
        };

        // A duplicate id throws before the queue is subscribed or the request is sent.
        if (correlations.add(correlationId, listener) != 0) {
            throw new DuplicateCorrelationIDException(correlationId.toString());
        }

        if (queue != null) {
            queue.subscribe(correlationId, new CancelCallback() {
                public void cancel(CorrelationID id) {
                    SessionImpl.this.cancel(id, null);
                }
            });
        }

        // Completion keeps the registry entry when the context ended up authorized, so a later
        // cancel of that id still reaches authCompletionListener.
        authorizationManager.requestAuthorization(request,
                                             context,
                                             correlationId,
                                             queue,
                                             new CorrelationCallback() {
            public void onCorrelation(CorrelationID id) {
                if (queue != null) {
                    queue.unsubscribe(id);
                }
                // an authorized context keeps its correlation id in the map
                if (!context.isAuthorized()) {
                    correlations.remove(id);
                }
            }
        });
    }

    /**
     * Wraps the id in a one-element list; the state check is repeated by the list version.
     */
    public void cancel(CorrelationID id, String requestLabel) {
        // A null label is passed on to FeatureUsageBuilder.buildFeatureMessages unchanged.
        if (getState() != SessionStatus.SESSION_ESTABLISHED) {
            throw new IllegalStateException("Session Not Started");
        }
        List<CorrelationID> list = new ArrayList<CorrelationID>();
        list.add(id);
        cancel(list, requestLabel);
    }

    /**
     * Ids unknown to the map are skipped silently. The rest are grouped by the removal listener
     * that registered them, so each listener gets one notifyCorrelated call carrying all its ids and the
     * parsed request label.
     */
    public void cancel(List<CorrelationID> correlations, String requestLabel) {
        // Cancelling requires an established session even when every id is unknown.
        if (getState() != SessionStatus.SESSION_ESTABLISHED) {
            throw new IllegalStateException("Session Not Started");
        }

        // The label is parsed once and the same identifiers go to every listener notified below.
        List<TypedIdentifier> requestIdentifiers =
                FeatureUsageBuilder.buildFeatureMessages(requestLabel);
        // Keyed by listener so each listener gets one call with all its cancelled ids; with ids A
        // and B from one subscription and C from a request, the subscription listener gets [A, B]
        // and the request listener gets [C].
        Map<CorrelationMessageHandler,List<CorrelationID>> sorted =
                new HashMap<>();

        for (CorrelationID id : correlations) {
            logger.log(Level.FINE, "Cancel request: %1$s", id);
            // remove id from correlation map, there might be no such cid
            CorrelationRegistry.CorrelationEntry entry = this.correlations.remove(id);
            // An id that already completed or was never registered is skipped.
            if (entry == null) {
                continue;
            }
            // check if this correlation associated with
            // a removal listener
            Object userData = entry.userData();
            // Entries whose user data is not a CorrelationMessageHandler are removed from the
            // registry but no one is notified.
            if(userData instanceof CorrelationMessageHandler) {
                CorrelationMessageHandler listener = (CorrelationMessageHandler)userData;
                List<CorrelationID> ids = sorted.get(listener);
                if(ids == null) {
                    ids = new ArrayList<>();
                    sorted.put(listener, ids);
                }
                ids.add(id);
            }
        }

        // HashMap iteration order is unspecified, so listeners are notified in no fixed order.
        for (Map.Entry<CorrelationMessageHandler, List<CorrelationID>> entry : sorted.entrySet()) {
            entry.getKey().notifyCorrelated(entry.getValue(), requestIdentifiers);
        }
    }

    /**
     * Handles the connect result and returns 0, the result code of the admin service open, or -1
     * when the schema id is already registered.
     */
    private int handleStartResult(SessionPlatform.ConnectionStatus status) {
        // && binds tighter than ||. A failed connect while INPROGRESS moves to STOPPED; a
        // CANCELLED session moves to STOPPED whatever the result. A successful connect while
        // INPROGRESS matches neither and falls through to the schema download.
        if(SessionPlatform.ConnectionStatus.SUCCESS != status &&
           transitionState(SessionStatus.SESSION_INPROGRESS,
                           SessionStatus.SESSION_STOPPED) ||
           transitionState(SessionStatus.SESSION_CANCELLED,
                           SessionStatus.SESSION_STOPPED))
        {
            logger.finer("Session status changed to stopped");
            // The failure event carries the connection status text and is published as the
            // transport's last event.
            EventBase event =
            EventFactoryRegistry.createSessionStatusEvent(
                                    getSessionContext(),
                                    SESSION_STARTUP_FAILURE,
                                    "Session", 1001,
                                    "UNCLASSIFIED",
                                    status.toString(),
                                    null);

            // Publishing and notifyAll happen under the monitor so start() wakes after the event
            // is queued and sees the STOPPED status.
            synchronized (this) {
                transport.publishLastEvent(event);
                notifyAll();
            }
        }
        else if (this.getState() == SessionStatus.SESSION_INPROGRESS) {
            // The fixed schema id is already registered only if a download is still outstanding;
            // the error is reported through onAdminSchemaDownloaded and -1 is returned.
            if (0 != correlations.add(this.schemaCorrelationId, serviceManager.getRemovalListener())) {
                logger.log(Level.WARNING,
                        "Trying to download admin schema twice: %1$s",
                        this.schemaCorrelationId);
                this.onAdminSchemaDownloaded(new OperationResult(
                        131077,
                        "Trying to download admin schema twice",
                        "Session"), null);
                return -1;
            }

            final String adminServiceUri = "//blp/admin";
            final AtomicInteger resultStatus = new AtomicInteger();
            final Semaphore isOpenComplete = new Semaphore(0);
            // The callback records the result code and releases the semaphore before
            // onAdminSchemaDownloaded runs, so this method can return while the status transition
            // is still in progress; start() keeps waiting until the status leaves INPROGRESS.
            this.serviceManager.open(adminServiceUri,
                    this.schemaCorrelationId,
                    new ServiceCallback() {
                        public void onComplete(OperationResult operationResult,
                                               RequestMessage serviceImpl) {
                            resultStatus.set(operationResult.getCode());
                            isOpenComplete.release();
                            onAdminSchemaDownloaded(operationResult, serviceImpl);
                        }
                    });

            // Interrupts are absorbed so the wait always completes, then the interrupt flag is
            // restored for the caller.
            boolean interrupted = false;
            while (true) {
                try {
                    isOpenComplete.acquire();
                    break;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            return resultStatus.get();
        }
        return 0;
    }

    /**
     * Finishes startup after the admin service open completes: clears the schema id, installs the
     * service-status handler and moves the status to ESTABLISHED, or to STOPPED if stop()
     * cancelled the start.
     */
    public void onAdminSchemaDownloaded(OperationResult operationResult,
                                        RequestMessage serviceImpl)
    {

        // Removed first so the schema id can be reused on a later download, whatever the result.
        this.correlations.remove(this.schemaCorrelationId);

        // An error result is logged and returns before any status transition.
        if (operationResult.isError()) {
            logger.log(Level.WARNING,
                    "Failed to download admin schema. Error: %1$s",
                       operationResult);
            return;
        }


        // Maps status 1 to ServiceUp and any other value to ServiceDown; ids the service manager
        // does not know are skipped without an event.
        final ServiceStatusCallback callback = new ServiceStatusCallback() {
            public void onServiceStatus(int id, int status) {
                Name serviceStatus = SERVICE_DOWN;
                if (status == 1) {
                    serviceStatus = SERVICE_UP;
                }
                RequestMessage service = serviceManager.findServiceById(id);
                if (service != null) {
                    EventBase serviceStatusEvent =
                    EventFactoryRegistry.createServiceStatusEvent(
                                                 getSessionContext(),
                                                 serviceStatus,
                                                 null,
                                                 service.name());
                    if(serviceStatusEvent != null) {
                        adminHandler.dispatch(serviceStatusEvent);
                    }
                }
            }
        };

        // The transport switches to the downloaded schema's session context before the
        // SessionStarted event is built.
        this.transport.setEventHandler(getSessionContext());

        // Succeeds only if no stop() intervened; if stop() already set CANCELLED, the next branch
        // reports startup failure instead.
        if (transitionState(SessionStatus.SESSION_INPROGRESS,
                            SessionStatus.SESSION_ESTABLISHED))
        {
            EventBase event =
                    EventFactoryRegistry.createSessionStatusEvent(
                            getSessionContext(),
                            SESSION_STARTED);
            synchronized(this) {
                // The handler is swapped under the monitor that dispatchMessage uses to read it,
                // so status messages go to the ServiceUp/ServiceDown callback from now on.
                this.serviceStatusHandler = new MessageHandler() {
                    public void onMessage(ProtocolMessage header, ByteBuffer payload)
                    {
                        handleServiceStatus(header, payload, callback);
                    }
                };
                // SessionStarted is dispatched before start() waiters are woken.
                this.adminHandler.dispatch(event);
                notifyAll();
            }
        }
        else if (transitionState(SessionStatus.SESSION_CANCELLED,
                                 SessionStatus.SESSION_STOPPED))
        {
            // A start cancelled by stop() ends as a SessionStartupFailure published as the last
            // event.
            EventBase event =
                    EventFactoryRegistry.createSessionStatusEvent(
                            getSessionContext(),
                            SESSION_STARTUP_FAILURE);
            synchronized (this) {
                transport.publishLastEvent(event);
                notifyAll();
            }
        }
    }

    /**
     * Routes an incoming channel message by its header flags; returning true tells the channel the
     * message was consumed, false lets it pass on.
     */
    private boolean dispatchMessage(ProtocolMessage header,
                                    ByteBuffer payload,
                                    CompositeId id)
    {
        boolean ret = true;

        // dispatch by message type code
        switch(header.getHeaderFlags()) {
            // Three header values go to the subscription manager, each to a different handler.
            case 1212:
                subscriptionManager.onSubscriptionLost(header, payload);
                break;
            case 1213:
                subscriptionManager.onPrivateEvent(header, payload);
                break;
            case 1253:
                subscriptionManager.onAdminMessage(header, payload);
                break;
            case 956:
                // Copied under the monitor, then called outside it, so the handler never runs
                // while holding the session lock.
                MessageHandler serviceStatusHandler;
                synchronized (this) {
                    serviceStatusHandler = this.serviceStatusHandler;
                }
                if (serviceStatusHandler != null) {
                    serviceStatusHandler.onMessage(header, payload);
                }
                // Not consumed: a 956 that answers a request goes on to be matched to it and
                // reported as FAILED, as in the provider session.
                ret = false;
                break;
            case 1235:
                authorizationManager.onAuthorizationUpdate(header, payload, id);
                break;
            case 984:
                // Consumed and only logged.
                logger.log(Level.FINE, "received ALIVE");
                break;
            default:
                ret = false;
        }

        return ret;
    }

    /**
     * Called from the failover callback set in resubscribeAll once the service manager finishes
     * failing over.
     */
    protected void markReady() {
        setConnectionReady(true);
    }

    /**
     * Decodes service-status messages: only headers of length 9 are examined, and for each field
     * of type 2049 whose integer value is -2189 the payload is read as a sequence of service id
     * and status code pairs passed to the callback.
     */
    private boolean handleServiceStatus(ProtocolMessage header,
                                        ByteBuffer payload,
                                        ServiceStatusCallback callback)
    {
        if (header.getLength() != 9) {
            return false;
        }

        for (Iterator<?> iterator = header.getFields();
                iterator.hasNext();) {
            try {
                BinaryElement optionsElement = (BinaryElement) iterator.next();
                // Fields of other types are skipped.
                if (optionsElement.type() == 2049) {
                    try {
                        IntValueMessage decoder = new IntValueMessage(optionsElement);
                        if (decoder.getValue() == -2189) {

                            BerInput reader = new BerInput(payload);
                            ServiceStatusMessage.Reader ssmReader =
                                new ServiceStatusMessage.Reader(reader);

                            // Each decoded pair triggers one callback; a decoding IOException
                            // stops the loop and is logged at FINE level.
                            while (ssmReader.next()) {
                                callback.onServiceStatus(ssmReader.getServiceId(), ssmReader.getStatusCode());
                            }


                        }
                    } catch (IOException e) {
                        getLogger().log(Level.FINE, "Service Status Message Could not be decoded");
                    }
                }
            } catch (ClassCastException cce) {
                // A field that is not a BinaryElement is logged and the remaining fields are still
                // examined.
                getLogger().warning("Bad options in message");
            }

        }
        return false;
    }

    protected final Logger getLogger() {
        return logger;
    }

    /**
     * @return the event dispatcher of this Session
     */
    protected TimerEventManager getEventDispatcher() {
        return eventDispatcher;
    }

    /**
     * Reads the session definition from the loaded admin schema on every call.
     */
    final SchemaDefinitions getSessionContext() {
        return EventFactoryRegistry.getAdminSchema().getSession();
    }

    protected boolean isConnectionReady() {
        return connectionReady;
    }

    protected void setConnectionReady(boolean connectionReady) {
        this.connectionReady = connectionReady;
    }

    /**
     * Transitions in the shown code: CLOSED to INPROGRESS in beginStart; INPROGRESS to
     * ESTABLISHED, CANCELLED or STOPPED; ESTABLISHED to STOPPING or STOPPED; CANCELLED and
     * STOPPING to STOPPED.
     */
    enum SessionStatus {
        SESSION_CLOSED,
        SESSION_INPROGRESS,
        SESSION_ESTABLISHED,
        SESSION_CANCELLED,
        SESSION_STOPPING,
        SESSION_STOPPED;
    }

    /**
     * Failover path: pending requests are resent, subscriptions fail over, and the session is
     * marked ready when the service manager reports its failover done.
     */
    private void resubscribeAll() {
        dataSender.resendRequests();
        subscriptionManager.failover();
        serviceManager.setFailOverCallback(new FailOverCallback() {
            public void onFailOver() {
                markReady();
            }
        });
    }

    /**
     * Runs from the authorization manager's failover callback after a connection comes up and
     * performs any resubscription deferred by onConnectionPrimaryChanged.
     */
    private void handleConnectionPrimaryChanged(CompositeId id) {
        boolean resubscribe = false;

        // Reads and clears the flag under the same lock used to set it, so a deferred
        // resubscription runs once.
        synchronized(reconfigurePending) {
            resubscribe = reconfigurePending.getAndSet(false);
        }

        // The service manager is told only about a connection the channel still reports as
        // connected.
        if (channel.isConnected(id)) {
            serviceManager.onConnectionReady(id);
        }

        if (resubscribe) {
            resubscribeAll();
        }
    }

    /**
     * Publishes SessionConnectionUp with the remote address, then lets the authorization manager
     * reauthorize; its completion continues in handleConnectionPrimaryChanged.
     */
    protected void onConnectionUp(final CompositeId id) {
        EventBase event =
                EventFactoryRegistry.createSessionStatusEvent(
                        getSessionContext(),
                        SESSION_CONNECTION_UP,
                        channel.getRemoteAddress(id));

        adminHandler.dispatch(event);
        authorizationManager.onConnectionUp(id, new FailOverCallback() {
            public void onFailOver() {
                handleConnectionPrimaryChanged(id);
            }
        });
    }

    /**
     * Publishes SessionConnectionDown, then informs the authorization and service managers.
     */
    protected void onConnectionDown(CompositeId id) {
        EventBase event =
                EventFactoryRegistry.createSessionStatusEvent(
                        getSessionContext(),
                        SESSION_CONNECTION_DOWN,
                        channel.getRemoteAddress(id));
        adminHandler.dispatch(event);

        authorizationManager.onConnectionDown(id);
        serviceManager.connectionDown(id);
        // A connection lost during startup cancels the admin schema download.
        if (SessionStatus.SESSION_INPROGRESS == getState()) {
            cancelAdminSchema();
        }
    }

    /**
     * The first primary change only marks the connection ready. Later changes resubscribe at once
     * when the authorization manager has no pending requests for the connection, or defer it via
     * reconfigurePending.
     */
    private void onConnectionPrimaryChanged(CompositeId id) {
        if (connectionSeen.getAndSet(true)) {
            boolean failOverObjectSeen;
            // The check and the flag set share a lock with handleConnectionPrimaryChanged, so the
            // flag cannot be cleared between them.
            synchronized (reconfigurePending) {
                failOverObjectSeen = authorizationManager.hasNoPendingRequests(id);
                if (!failOverObjectSeen) {
                    reconfigurePending.set(true);
                }
            }
            if (failOverObjectSeen) {
                resubscribeAll();
            }
        }
        else {
            connectionReady = true;
        }
    }

    /**
     * Stops the connection, service and data managers in that order, under stopLock.
     */
    private void stopInternal() {
        synchronized(stopLock) {
            connectionManager.stop();
            serviceManager.stop();
            dataSender.stop();
        }
    }

    /**
     * Ends an ESTABLISHED or STOPPING session with a SessionTerminated event; terminations in any
     * other state publish nothing.
     */
    private void onConnectionTerminated() {
        boolean established = transitionState(SessionStatus.SESSION_ESTABLISHED,
                                              SessionStatus.SESSION_STOPPED);
        boolean stopping = transitionState(SessionStatus.SESSION_STOPPING,
                                          SessionStatus.SESSION_STOPPED);
        // Each transition is a compare-and-set on the single status, so at most one of the two can
        // succeed.
        if (established || stopping) {
            if (established) {
                // when stopping, stop() runs stopInternal itself

                eventDispatcher.schedule(System.currentTimeMillis(), new Callable<Void>() {
                    public Void call() throws Exception {
                        stopInternal();
                        return null;
                    }
                });
            }

            // Published as the last event, then start() and other monitor waiters are woken.
            EventBase event =
                    EventFactoryRegistry.createSessionStatusEvent(
                            getSessionContext(),
                            SESSION_TERMINATED);
            synchronized(this) {
                transport.publishLastEvent(event);
                notifyAll();
            }
        }
    }

    /**
     * Entry point for connection-manager status changes registered in beginStart; each change type
     * goes to its own handler.
     */
    private void onConnectionStatus(CompositeId id,
                                    SessionController.Event change) {
        switch(change) {
            case CONNECTION_UP:
                onConnectionUp(id);
                break;
            case CONNECTION_DOWN:
                onConnectionDown(id);
                break;
            case CONNECTION_PRIMARY_CHANGED:
                onConnectionPrimaryChanged(id);
                break;
            case CONNECTION_TERMINATED:
                onConnectionTerminated();
                break;
            default:
                // Any other change is a programming error, reported only when assertions are
                // enabled.
                assert(false) : "unhandled ConnectionStatus change";
                break;
        }
    }

    /**
     * Receives one decoded service id and status code from handleServiceStatus.
     */
    private interface ServiceStatusCallback {
        void onServiceStatus(int id, int status);
    }

    /**
     * Processes a message with header flags 956; the implementation changes from startup to
     * established.
     */
    private interface MessageHandler {
        void onMessage(ProtocolMessage header, ByteBuffer payload);
    }

    /**
     * Cancels the admin service open issued under the fixed schema id.
     */
    private void cancelAdminSchema() {
        serviceManager.cancel(this.schemaCorrelationId);
    }
    
    /**
     * Returns whatever collection the subscription manager provides.
     */
    public Collection<Subscription2> getSubscriptions() {
        return subscriptionManager.getAllSubscriptions();
    }
}
