/*
 * Moves each platform of a SessionPlatform through IDLE, STARTED, PENDING_SETUP, CONNECTED and
 * INVALID_PROTOCOL_MODE in response to connection listener events, beginning with the first
 * platform. The first connection to come up fixes the protocol mode, becomes primary and is passed
 * to the event handler on the event executor; once that setup is accepted in V3 mode, every idle
 * platform is started. Failed starts, failed connects and dropped connections go through
 * handleFailure or the terminate path, which either retry the same platform or move round-robin to
 * the next one, waiting reconnectDelay in some cases. Entry states, primary and stopped are
 * guarded by the controller's monitor, with atomics for the counters and the first-connection
 * flag. Listener and handler calls are made outside that monitor.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.SessionOptions;
import com.zentaro.blpapi.impl.SessionPlatform.ConnectionStatus;
import com.zentaro.blpapi.impl.SessionPlatform.ProtocolMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts the platforms of a session, tracks their connection state, selects
 * the primary connection and reconnects after failures.
 */
public class PlatformController implements SessionController {
    /**
     * IDLE entries are the ones startIdlePlatforms starts; INVALID_PROTOCOL_MODE marks a server
     * whose protocol disagrees with the session, is skipped by startIdlePlatforms and still counts
     * as idle for allIdle.
     */
    private enum PlatformState {
        IDLE,
        STARTED,
        PENDING_SETUP,
        CONNECTED,
        INVALID_PROTOCOL_MODE
    }

    /**
     * index is the entry's position in platforms and sets the round-robin order in nextPlatform;
     * channel is filled in after a successful start and cleared on failure or termination;
     * scheduledTask holds a pending delayed start so stop can cancel it.
     */
    private static class PlatformEntry {
        public PlatformEntry(CompositeId.IntId id) {
            platformId     = id;
            failedAttempts = new AtomicInteger();
        }

        private int         index;
        private CompositeId.IntId platformId;
        private PlatformState state;
        private CompositeId channel;
        private Object      scheduledTask;
        /**
         * Compared against maxAttempts in nextPlatform and handleFailure, and zeroed by
         * resetAttempts whenever the connected count rises from zero.
         */
        private AtomicInteger        failedAttempts;         // Consecutive failed
                                                             // attempts to connect
    }

    private SessionPlatform              session;
    private List<PlatformEntry>          platforms;
    /**
     * The entry whose channel was last promoted; it is null while no connected platform holds the
     * role, and handleSetupResult ignores results for any channel other than primary's.
     */
    private PlatformEntry                primary;
    /**
     * Set only by handleSetupResult, when a setup succeeds and the handler returns 0; while it is
     * false, every new connection goes through setup and failures move round-robin.
     */
    private AtomicBoolean                firstConnected;                      // first connection has been set up
    private boolean                      stopped;                             // stop() has been called
    /**
     * Incremented when a setup succeeds or a later connection comes up, and decremented when a
     * CONNECTED platform terminates; handleFailure counts attempts only while this is zero.
     */
    private AtomicInteger                connectedCount;                      // number of connected platforms
    private final EventDispatcher        scheduler;
    private final int                    flags;
    private final long                   reconnectDelay;
    /**
     * Integer.MAX_VALUE switches off the attempt limit in both nextPlatform and handleFailure.
     */
    private final Integer                maxAttempts;
    private final boolean                autoReconnect;
    /**
     * Runs setup callbacks and the final marker task queued by stop; the default is one daemon
     * thread, which handles setup results one at a time in submission order.
     */
    private final ExecutorService        eventExecutor;
    private SessionController.EventHandler eventHandler;
    private SessionController.StatusListener statusListener;
    private Logger                       logger;

    public PlatformController(SessionPlatform session, EventDispatcher scheduler, int flags,
        long reconnectDelay, boolean autoReconnect, int maxAttempts, int sessionId) {
        // Passes a null executor, so the main constructor creates its own single-thread daemon
        // executor.
        this(session, scheduler, null, flags, reconnectDelay, autoReconnect, maxAttempts, sessionId);
    }

    public PlatformController(SessionPlatform session, EventDispatcher scheduler,
        ExecutorService eventExecutor, int flags, long reconnectDelay, boolean autoReconnect,
        int maxAttempts, int sessionId) {
        // The session id in the name gives each controller its own logger.
        logger = LoggerFactory
            .getLogger("blpapi.Session.PlatformController." + sessionId);
        this.session = session;
        this.scheduler = scheduler;
        this.flags = flags;
        this.reconnectDelay = reconnectDelay;
        this.maxAttempts = maxAttempts;
        this.autoReconnect = autoReconnect;

        firstConnected = new AtomicBoolean(false);
        stopped = false;
        connectedCount = new AtomicInteger(0);

        if (eventExecutor == null) {
            this.eventExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    t.setDaemon(true);
                    return t;
                }});
        } else {
            this.eventExecutor = eventExecutor;
        }

        // One entry per platform id, in the order the session reports them; this is the
        // round-robin order, and index 0 is both the platform start() tries first and the point
        // where a wrap-around waits reconnectDelay.
        List<CompositeId.IntId> platforms = this.session.getPlatformIds();
        this.platforms = new ArrayList<PlatformEntry>();
        for (int i = 0; i < platforms.size(); i++) {
            PlatformEntry entry = new PlatformEntry(platforms.get(i));
            entry.index = i;
            entry.state = PlatformState.IDLE;
            entry.channel = null;
            entry.scheduledTask = null;
            entry.failedAttempts.set(0);
            this.platforms.add(entry);
        }
        primary = null;
    }

    @Override
    public int start(SessionController.EventHandler eventHandler, SessionController.StatusListener statusListener) {
        synchronized(this) {
            this.statusListener = statusListener;
            int ret = session.start();
            if (ret != 0) {
                return ret;
            }
            this.eventHandler = eventHandler;
        }
        startPlatform(this.platforms.get(0), false);
        return 0;
    }
    
    @Override
    public int stop() {
        synchronized(this) {
            if (stopped) {
                return 0;
            }
            stopped = true;
        }
        
        for (PlatformEntry entry: platforms) {
            if (entry.scheduledTask != null) {
                scheduler.cancelTimer(entry.scheduledTask);
            }
        }
        
        int ret = session.stop();

        // Waiting until the last callback or job
        final Semaphore semaphore = new Semaphore(0);
        eventExecutor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                semaphore.release();

                return null;
            }});

        // Shutdown still lets the already queued marker run, but the executor rejects anything
        // submitted afterwards.
        eventExecutor.shutdown();

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            logger.log(Level.FINE,
                    "EventDispacther semaphore waiting for last job interrupted. EVENT_TERMINATED callback might not be invoked.", e);
        }
        
        return ret;
    }
    
    /**
     * User Callback
     * 
     * @param composite
     */
    private void fireConnectionUp(CompositeId composite) {
        if (this.statusListener != null) {
            statusListener
                .onEvent(composite, SessionController.Event.CONNECTION_UP);
        }
    }

    /**
     * User Callback
     * 
     * @param composite
     */
    private void fireConnectionDown(CompositeId composite) {
        if (this.statusListener != null) {
            statusListener.onEvent(composite,
                SessionController.Event.CONNECTION_DOWN);
        }
    }

    /**
     * Sets the primary connection and notifies the user callback
     * 
     * @param composite
     */
    private void promotePrimary(CompositeId composite) {
        session.setPrimary(composite);
        if (this.statusListener != null) {
            statusListener.onEvent(composite,
                SessionController.Event.CONNECTION_PRIMARY_CHANGED);
        }
    }

    /**
     * User Callback
     * 
     * @param status
     */
    private void notifyTerminated(final SessionPlatform.ConnectionStatus status) {
        // Termination is reported with the null id rather than a channel. If no setup has been
        // accepted yet, a handleSetupResult with the failure status is also queued, so the event
        // handler hears the outcome and is then cleared.
        final CompositeId composite = CompositeId.getNullId();
        if (this.statusListener != null) {
            statusListener.onEvent(composite,
                SessionController.Event.CONNECTION_TERMINATED);
        }
        if (!this.firstConnected.get()) {
            this.eventExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    PlatformController.this.handleSetupResult(status, composite);
                    return null;
                }});
        }
    }

    /**
     * User Callback
     * 
     * @param status
     * @param channel
     */
    private void handleSetupResult(final SessionPlatform.ConnectionStatus status,
        CompositeId channel) {
        // Create local variable to ensure eventHandler is not nulled out after
        // the check
        EventHandler evtHandler = null;
        // The handler is copied under the monitor and invoked outside it; if it throws, the setup
        // counts as rejected with result -1.
        synchronized(this) {
            evtHandler = this.eventHandler;
        }

        int setupResult = 0;
        // With no handler, setupResult stays 0, so a successful connection is accepted.
        if (evtHandler != null) {
            try {
                setupResult = evtHandler.onConnectionStatus(status, channel);
            } catch (Exception e) {
                logger.log(Level.FINE, "Exception Caught", e);
                setupResult = -1;
            }
        }
        boolean restartPlatforms = false;
        synchronized(this) {
            // The handler is dropped after any failure status or after a success it accepted with
            // 0, so it is consulted only until the first accepted setup; a non-zero result on
            // success keeps it for the next connection.
            if (status != ConnectionStatus.SUCCESS || setupResult == 0) {
                eventHandler = null;
            }
            // Results for a channel that is no longer primary are stale and ignored, for example
            // after a pending connection terminated and primary was cleared.
            if (status != ConnectionStatus.SUCCESS || null == primary
                || primary.channel != channel) {
                return;
            }
            if (setupResult == 0) {
                primary.state = PlatformState.CONNECTED;
                // Only the rise from zero connected platforms resets every failure count: going
                // from 0 to 1 resets, going from 1 to 2 does not.
                if (0 == connectedCount.getAndIncrement()) {
                    resetAttempts();
                }
                // compareAndSet lets only the first accepted setup start the idle platforms, and
                // only in V3 mode and before stop.
                if (firstConnected.compareAndSet(false, true)) {
                    if (!this.stopped
                            && this.session.getProtocolMode() == ProtocolMode.PROTOCOL_V3) {
                        /*
                         * Start the rest of the platforms
                         */
                        restartPlatforms = true;
                    }
                }
            } else {
                // The entry stays PENDING_SETUP, so if a terminate event follows it is handled as
                // a failed first setup.
                session.stopPlatform(primary.platformId);
            }
        }
        if (restartPlatforms) {
            startIdlePlatforms();
        }
    }

    /**
     * Start Platform
     * 
     * @param entry
     * @param isScheduledTask
     * @return 0 on success
     */
    private int startPlatform(final PlatformEntry entry, boolean isScheduledTask) {

        if (isScheduledTask) {
            // A fired scheduled task clears its handle so stop does not cancel a task that
            // already ran.
            assert entry.scheduledTask != null;
            entry.scheduledTask = null;
        }

        logger.log(Level.FINER, "Starting Platform %s", entry.platformId);

        int ret;
        // stopped is checked and the start is recorded under one lock, so no platform is started
        // once stop() has set the flag.
        synchronized(this) {
            if (stopped) {
                logger.finer("Calling startPlatform after stop() ... rejecting");
                return -1;
            }

            // Each start registers a new listener bound to this entry, so its events reach this
            // entry directly instead of being looked up by id.
            final Connection.ConnectionListener listener = new Connection.ConnectionListener() {
                @Override
                public void onEvent(final Connection.ConnectionEvent event,
                    final SessionPlatform.ConnectionStatus reason) {
                    PlatformController.this.onPlatformEvent(event,
                        reason, entry);
                }
            };

            ret = session.startPlatform(entry.platformId, listener, this.flags);
            if (ret == 0) {
                entry.state = PlatformState.STARTED;
                // onPlatformEvent relies on channel being set before any event for this start
                // arrives.
                entry.channel = session.getChannel(entry.platformId);
            }
        }
        // A start error is handled like a failed connection with SESSION_IO_ERROR, so
        // handleFailure retries or moves on; a start rejected because of stop returns -1 without
        // this.
        if (ret != 0) {
            logger.log(Level.FINER,
                "Failed to start platform id: %1$s Error Code: %2$s",
                new Object[] {entry.platformId, ret});
            handleFailure(entry, SessionPlatform.ConnectionStatus.SESSION_IO_ERROR);
        }

        return ret;
    }

    /**
     * Start Platform After Specified Delay
     * 
     * @param entry
     * @param delayMillis
     */
    private void startPlatformAfter(final PlatformEntry entry, long delayMillis) {
        // A zero delay starts the platform at once on the caller's thread. Otherwise the task is
        // scheduled at an absolute wall-clock time: a delay of 5000 ms at time T fires at T+5000.
        if (delayMillis == 0) {
            startPlatform(entry, false);
            return;
        }
        logger.log(Level.FINER, "Delay Start: %1$s Platform %2$s",
            new Object[] {delayMillis, entry.platformId});
        final Callable<Void> task = new Callable<Void>() {
            @Override
            public Void call() {
                PlatformController.this.startPlatform(entry, true);
                return null;
            }};

        long reconnectTime = System.currentTimeMillis() + delayMillis;
        // After stop nothing is scheduled; the handle is stored under the same lock that stop uses
        // to set stopped, so stop's cancel loop sees every task scheduled before it.
        synchronized(this) {
            if (!stopped) {
                entry.scheduledTask = scheduler.schedule(reconnectTime, task);
            }
        }
    }

    /**
     * Start All Idle Platforms
     * 
     */
    private void startIdlePlatforms() {
        // States are read without the lock, but each startPlatform checks stopped again under the
        // monitor.
        for (PlatformEntry entry : platforms) {
            if (entry.state == PlatformState.IDLE) {
                startPlatform(entry, false);
            }
        }
    }

    /**
     * Find The Next Platform or null
     * 
     * @param entry
     * @return next platform
     */
    private PlatformEntry nextPlatform(PlatformEntry entry) {
        // Server selection is Round-Robin
        int currentIndex = entry.index;

        // Visits every other entry once and the given entry last, wrapping at the end. With 3
        // platforms, starting from index 1 it tries 2, then 0, then 1. The first entry with
        // attempts below maxAttempts wins, or the first one tried when there is no limit; the
        // result is null only when every platform has reached the limit.
        for (int attempt = 0; attempt < platforms.size(); attempt++) {
            currentIndex++;
            if (currentIndex == platforms.size()) {
                currentIndex = 0;
            }
            PlatformEntry nextPlatform = platforms.get(currentIndex);
            if (maxAttempts == Integer.MAX_VALUE ||
                nextPlatform.failedAttempts.get() < maxAttempts) {
                return nextPlatform;
            }
        }

        // No servers available
        return null;
    }

    /**
     * Find any connected platform
     * 
     * @return platform or null
     */
    private PlatformEntry findConnectedPlatform() {
        // Returns the CONNECTED entry with the lowest index; its only caller holds the monitor.
        for (PlatformEntry entry : platforms) {
            if (entry.state == PlatformState.CONNECTED) {
                return entry;
            }
        }
        return null;
    }
    
    /**
     * The connection counts as V3 when its options carry an APIPLUS_SUPPORTED header with any
     * value, and as V2 otherwise.
     */
    private SessionPlatform.ProtocolMode detectProtocol(CompositeId channel) {
        ConnectionOptions cp = session.getProperties(channel);
        
        if (cp.getHeaderValues("APIPLUS_SUPPORTED") != null) {
            return SessionPlatform.ProtocolMode.PROTOCOL_V3;
        } else {
            return SessionPlatform.ProtocolMode.PROTOCOL_V2;
        }
    }

    /**
     * Returns true if all the servers are in the IDLE or INVALID_PROTOCOL_MODE state
     * @return boolean
     */
    private boolean allIdle() {
        // The scan runs under the monitor so that it sees states set by the other paths under that
        // same lock.
        synchronized(this) {
            for (PlatformEntry entry : platforms) {
                if (!(entry.state == PlatformState.IDLE || entry.state == PlatformState.INVALID_PROTOCOL_MODE)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reset failure count on all platforms
     */
    private void resetAttempts() {
        // Called when the connected count rises from zero, so the limit applies only to
        // consecutive failures while nothing is connected.
        for (PlatformEntry entry : platforms) {
            entry.failedAttempts.set(0);
        }
    }

    /**
     * Handle Failed Connection: marks the platform idle and schedules the
     * next connection attempt.
     * 
     * @param failed
     * @param status
     */
    private void handleFailure(PlatformEntry failed, SessionPlatform.ConnectionStatus status) {
        long nextReconnect = 0;
        PlatformEntry next = null;
        boolean stopping = false;
        synchronized(this) {
            // The failed platform becomes IDLE with no channel even while stopping, so allIdle can
            // reach true.
            failed.state = PlatformState.IDLE;
            failed.channel = null;
            stopping = this.stopped;
        }

        // If stopping, no need to go any further
        if (stopping) {
            // While stopping, termination is reported when this failure leaves every platform
            // idle.
            if (allIdle()) {
                notifyTerminated(ConnectionStatus.SESSION_TERMINATED);
            }
            return;
        }

        assert failed != primary;

        // Attempts are counted only when the limit is finite and nothing is connected, and the
        // branch is always taken when autoReconnect is off. With maxAttempts 3 and nothing
        // connected, a platform's third consecutive failure enters this branch.
        if ((maxAttempts != Integer.MAX_VALUE && connectedCount.get() <= 0 &&
            failed.failedAttempts.incrementAndGet() >= maxAttempts) ||
            !this.autoReconnect) {

            logger
                .log(Level.WARNING,
                    "Platform: %1$s failed %2$s consecutive failed attempts, stopped trying to reconnect",
                    new Object[] {failed.platformId, failed.failedAttempts});

            // The search still moves on to a platform with attempts left, and null means none is
            // left. In V3 mode after the first connection, nothing is scheduled, so the failed
            // platform stays IDLE.
            next = nextPlatform(failed);
            if (next == null) {
                // No servers to connect to
                notifyTerminated(status);
            } else {
                // Only move on to the next server before the first connection
                // is set up, or in V2 mode
                if (!this.firstConnected.get()
                        || SessionPlatform.ProtocolMode.PROTOCOL_V2 == session.getProtocolMode()) {

                    // Wait before coming back to the first server
                    if (next.index == 0) {
                        nextReconnect = this.reconnectDelay;
                    }
                    startPlatformAfter(next, nextReconnect);
                }
            }
        } else {
            // After the first connection in V3 mode, a platform retries itself after
            // reconnectDelay. Before that, or in V2, the search moves round-robin and waits only
            // when it wraps to index 0: with platforms 0, 1 and 2, a failure on 2 moves to 0 after
            // the delay.
            if (this.firstConnected.get()
                    && session.getProtocolMode() != SessionPlatform.ProtocolMode.PROTOCOL_V2) {
                /*
                 * Retry the same server after the reconnect delay
                 */
                nextReconnect = this.reconnectDelay;
                next = failed;
            } else {
                next = nextPlatform(failed);
                if (next.index == 0) {
                    /*
                     * If we're coming back to the first server, wait some time
                     * before trying to reconnect
                     */
                    nextReconnect = this.reconnectDelay;
                }
            }
            assert next != null;
            startPlatformAfter(next, nextReconnect);
        }
    }

    /**
     * Handle a connection event of a platform
     * 
     * @param event
     * @param status
     * @param entry
     */
    private void onPlatformEvent(Connection.ConnectionEvent event,
        final SessionPlatform.ConnectionStatus status, final PlatformEntry entry) {
        CompositeId channel;
        // channel is read under the monitor because the failure and terminate paths clear it under
        // the same lock.
        synchronized(this) {
            assert entry.channel != null;
            channel = entry.channel;
        }
        logger.log(Level.FINER,
            "Connection: %1$s received event: %2$s with reason %3$s",
            new Object[] {channel, event, status});
        final CompositeId composite = channel;
        switch (event) {
        case EVENT_CONNECTED:
            ProtocolMode sessionMode = session.getProtocolMode();

            ProtocolMode connectedMode = detectProtocol(composite);

            // A server whose protocol differs from a mode the session has already chosen is marked
            // INVALID_PROTOCOL_MODE and not used; before any mode is chosen, every server is
            // accepted.
            if (sessionMode != ProtocolMode.PROTOCOL_NOT_SELECTED
                    && sessionMode != connectedMode) {
                synchronized (this) {
                    entry.state = PlatformState.INVALID_PROTOCOL_MODE;
                }

                SessionOptions.ServerAddress address = session.getServerAddress(composite);

                String name = (connectedMode == ProtocolMode.PROTOCOL_V3) ? "V3" : "V2";
                String sessionModeString = (sessionMode == ProtocolMode.PROTOCOL_V3) ? "V3" : "V2";
                logger.log(
                    Level.FINER,
                    "Server %1$s is set to run in protocol mode %2$s and session is set to run in Protocol Mode: %3$s , Disabling server",
                    new Object[] {address, name, sessionModeString});

                // In V2 mode, go on to the next server
                if (sessionMode == ProtocolMode.PROTOCOL_V2) {
                    // Wrapping to index 0 waits reconnectDelay and any other server is tried at
                    // once; in V3 mode nothing more is started here.
                    PlatformEntry next = nextPlatform(entry);
                    if (next == null) {
                        notifyTerminated(status);
                    } else if (next.index == 0) {
                        startPlatformAfter(next, reconnectDelay);
                    } else {
                        startPlatform(next, false);
                    }
                }
                return;
            }

            if (!firstConnected.get()) {
                logger.log(Level.FINER, "First successful connection");
                // The first connection to arrive fixes the session's protocol mode if none was
                // chosen, and later connections are then checked against it above.
                if (sessionMode == ProtocolMode.PROTOCOL_NOT_SELECTED) {
                    session.setProtocolMode(connectedMode);
                }
                logger.log(Level.FINER, "Protocol Version: %1$s",
                    connectedMode);
            }

            synchronized(this) {
                // The state becomes CONNECTED before the listener hears CONNECTION_UP, and is
                // moved on to PENDING_SETUP below if setup still has to run.
                entry.state = PlatformState.CONNECTED;
            }

            // Emit the event connection up
            fireConnectionUp(composite);

            boolean doPromote = false;
            // primary is checked and claimed under the lock, so only one of several connections
            // arriving together becomes primary; the promotion callback runs outside the lock.
            synchronized(this) {
                if (primary == null) {
                    // The first server connected while there is no primary
                    // becomes the primary
                    doPromote = true;
                    primary = entry;
                }
            }
            if (doPromote) {
                logger.log(Level.FINER, "Connection: %1$s is primary",
                    composite);
                promotePrimary(composite);
            }

            // Before the first successful setup every new connection goes through
            // handleSetupResult on the executor; later connections skip setup and are counted here.
            if (!firstConnected.get()) {
                synchronized(this) {
                    entry.state = PlatformState.PENDING_SETUP;
                }
                final CompositeId connectionUp = composite;
                // The user handler then runs on the executor, not on the thread that delivered
                // this event.
                eventExecutor.submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        PlatformController.this.handleSetupResult(
                                SessionPlatform.ConnectionStatus.SUCCESS,
                                connectionUp);
                        return null;
                    }});
            } else if (0 == connectedCount.getAndIncrement()) {
                resetAttempts();
            }
            break;
        case EVENT_FAILED:
            handleFailure(entry, status);
            break;
        case EVENT_TERMINATED:
            /*
             * A connection closed while its setup is pending resets the
             * protocol mode and is handled as a failure
             */
            boolean firstFailed = false;
            synchronized(this) {
                if (entry.state == PlatformState.PENDING_SETUP) {
                    // Clearing the mode and primary lets the next server's connection choose the
                    // protocol afresh and become primary, and makes the queued setup result for
                    // this channel be ignored.
                    session.setProtocolMode(ProtocolMode.PROTOCOL_NOT_SELECTED);
                    primary = null;
                    entry.state = PlatformState.IDLE;
                    firstFailed = true;
                }
            }
            if (firstFailed) {
                fireConnectionDown(composite);
                // The pending connection is then treated as a failed attempt, and the next
                // platform is chosen as for any other failure.
                handleFailure(entry, ConnectionStatus.SESSION_TERMINATED);
                break;
            }

            boolean emitConnectionDown = false;
            boolean isStopped = false;
            synchronized(this) {
                // Only a platform that was CONNECTED decrements the count and reports
                // CONNECTION_DOWN; a drop from STARTED or INVALID_PROTOCOL_MODE does neither, and
                // in V2 such a drop starts nothing further.
                if (entry.state == PlatformState.CONNECTED) {
                    emitConnectionDown = true;
                }
                entry.state = PlatformState.IDLE;
                entry.channel = null;
                if (entry == primary) {
                    // Lost the primary
                    primary = null;
                }
                isStopped = this.stopped;
            }

            if (emitConnectionDown) {
                connectedCount.decrementAndGet();
                fireConnectionDown(composite);
            }

            // After stop, or with auto-reconnect off, nothing is restarted, and termination is
            // reported when this drop leaves every platform idle.
            if (isStopped || !this.autoReconnect) {
                if (allIdle()) {
                    notifyTerminated(ConnectionStatus.SESSION_TERMINATED);
                }

                // We expect the platform controller to not to trigger a failed
                // terminate during a setup phase
                assert entry.state != PlatformState.PENDING_SETUP;
                break;
            }

            if (session.getProtocolMode() == SessionPlatform.ProtocolMode.PROTOCOL_V3) {
                /*
                 * Promote another connected platform if there is no primary,
                 * then restart this platform
                 */
                CompositeId originalPrimaryId = null;
                boolean changePrimary = false;
                // If the lost platform was primary, the lowest-index CONNECTED platform takes
                // over; if none is connected, primary stays null until the next connection arrives
                // and claims it.
                synchronized(this) {
                    if (primary == null) {
                        changePrimary = true;
                        primary = findConnectedPlatform();
                        if (primary != null) {
                            originalPrimaryId = primary.channel;
                        }
                    }
                }
                if (changePrimary) {
                    if (originalPrimaryId != null) {
                        logger.log(Level.FINER, "Connection: %1$s is primary",
                            originalPrimaryId);
                        promotePrimary(originalPrimaryId);
                    }
                }
                // The dropped platform itself is restarted at once, with no reconnect delay.
                startPlatform(entry, false);
            } else if (emitConnectionDown) {
                /*
                 * Previous server is dropped, switch to next server right away
                 */
                PlatformEntry next = nextPlatform(entry);
                assert next != null;
                // No delay is applied here even when the next platform is index 0, unlike the
                // failure path.
                startPlatform(next, false);
            }

            break;
        default:
            assert false;
        }

    }

}
