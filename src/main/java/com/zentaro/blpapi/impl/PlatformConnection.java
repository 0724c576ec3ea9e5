/*
 * Runs one client connection to a platform server: it opens the channel, negotiates a session,
 * then sends requests and routes replies to their handlers. start submits a ConnectTask to the
 * executor, and connectTo resolves the host and asks the connector for a channel. onChannelEvent
 * runs the negotiator on that channel, and onNegotiated installs the session and reports
 * EVENT_CONNECTED. Reads go through onRead to dispatch, which offers each message to the filters
 * and then to the pending request whose id it carries. State changes happen under stateLock and
 * the session field under this, with stateLock taken first wherever both are held; requests beyond
 * the outstanding cap wait in requestQueue, which sendNextPending drains.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.SessionOptions;
import com.zentaro.blpapi.impl.Channel.ReadResult;
import com.zentaro.blpapi.impl.ConnectionAttempt.AttemptCallback;
import com.zentaro.blpapi.impl.ConnectionAttempt.AttemptResult;
import com.zentaro.blpapi.impl.CompositeId.IntId;
import com.zentaro.blpapi.impl.HandlerApiSession.MessageHandler;
import com.zentaro.blpapi.impl.KeepAliveSessionFactory.KeepAliveConfig;
import com.zentaro.blpapi.impl.RequestQueue.PendingRequest;
import com.zentaro.blpapi.impl.AbstractEventSender.MessageId;
import com.zentaro.blpapi.impl.SessionNegotiator.NegotiationStatus;
import com.zentaro.blpapi.impl.SessionPlatform.MessageFilter;
import com.zentaro.blpapi.impl.SessionPlatform.RequestStatus;
import com.zentaro.blpapi.impl.SessionPlatform.ResponseHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PlatformConnection implements Connection
{
    /**
     * Carries the address and timeout to an executor thread, so connectTo, which resolves the host
     * name, runs off the thread that called start.
     */
    private class ConnectTask implements Runnable {

        public ConnectTask(SessionOptions.ServerAddress address, int timeout) {
            this.address = address;
            this.timeout = timeout;
        }
        @Override
        public void run() {
            connectTo(this.address, this.timeout);
        }

        private SessionOptions.ServerAddress address;
        private int timeout;
    }

    /**
     * Supplies the connector that opens the socket; the default is a CbSocketChannelConnector.
     */
    interface SchemaHolder {
        /**
         * Called once, in the constructor; the result is the connector used for every later
         * connect.
         */
        ConnectionAttempt getSchema();
    }

    /**
     * start moves IDLE, STOPPED or FAILED to STARTING, and a successful negotiation moves STARTING
     * to STARTED. stop moves STARTING or STARTED to STOPPING; a connect, negotiation or failure
     * callback that then arrives settles it at STOPPED. fail otherwise sets FAILED.
     */
    private enum ConnectionState
    {
        IDLE,
        STARTING,
        STARTED,
        STOPPING,
        STOPPED,
        FAILED
    }

    /**
     * Passing nulls makes the main constructor build the default decoder factory, negotiator and
     * connector.
     */
    public PlatformConnection(ChannelSettings channelOpts,
            IntId clintIdSource, EventDispatcher eventManager,
            ProcessType processType, String uuid,
            SessionOptions.ClientMode clientMode, int maxPendingRequests,
            int maxOutstandingRequests, MessageFilter messageFilter,
            ExecutorService threadPool, int channelId)
    {
        this(channelOpts, clintIdSource, eventManager, processType, uuid,
                clientMode, maxPendingRequests, maxOutstandingRequests,
                messageFilter, threadPool, null, null, null, channelId);
    }

    public PlatformConnection(ChannelSettings channelOpts,
            IntId channelIndex, EventDispatcher eventManager,
            ProcessType processType, String uuid,
            SessionOptions.ClientMode clientMode, int maxPendingRequests,
            int maxOutstandingRequests, MessageFilter messageFilter,
            ExecutorService threadPool, Factory decoderFactory,
            SessionNegotiator negotiator,
            SchemaHolder schemaHolder,
            int channelId)
    {
        // Checked only when assertions are enabled; dispatch calls the message filter with no null
        // check.
        assert eventManager != null;
        assert messageFilter != null;


        // This name labels the logger and is handed to the default negotiator and connector.
        String channelName = channelId + ".Platform." + channelIndex;
        this.logger = LoggerFactory.getLogger("blpapi.PlatformConnection." +
                channelName);

        this.eventManager = eventManager;
        this.clientMode = clientMode;
        this.maxPendingRequests = maxPendingRequests;
        this.maxOutstandingRequests = maxOutstandingRequests;
        this.negotiatedFlags = channelOpts.getNegotiatedFlags();
        // The default factory is a KeepAliveSessionFactory whose send, receive, inactivity and
        // alive-response intervals and retry count all come from the channel options.
        if (decoderFactory == null) {
            KeepAliveConfig keepAliveConfig = new KeepAliveConfig();
            keepAliveConfig.sendInterval = channelOpts.getSendInterval();
            keepAliveConfig.recvInterval = channelOpts.getRecvInterval();
            keepAliveConfig.inactivityInterval =
                channelOpts.getInactivityInterval();
            keepAliveConfig.aliveResponseTimeout =
                channelOpts.getAliveResponseTimeout();
            keepAliveConfig.inactivityRetries =
                channelOpts.getInactivityRetries();
            decoderFactory = new KeepAliveSessionFactory(this.eventManager,
                    keepAliveConfig);
        }
        if (negotiator == null) {
            // The default negotiator builds its sessions with decoderFactory, so a custom factory
            // passed in still takes effect here.
            negotiator = new ConnectionStarter(decoderFactory,
                    VersionInfoImpl.getVersionInfo(), processType, uuid,
                    channelName);
        }
        this.negotiator = negotiator;
        this.localAddress = null;
        this.session = null;

        if (schemaHolder == null) {
            schemaHolder = new SchemaHolder() {
                @Override
                public ConnectionAttempt getSchema() {
                    return new CbSocketChannelConnector(null, null,
                            channelName);
                }
            };
        }

        this.connector = schemaHolder.getSchema();
        this.state = ConnectionState.IDLE;
        this.stateLock = new Object();
        this.executor = threadPool;
        this.serverAddress = channelOpts.getServerAddress();
        this.clintIdSource = channelIndex;
        // Counts requests that were written and still await their final reply; submitRequest
        // defers new ones once this reaches maxOutstandingRequests.
        this.outstandingCount = new AtomicInteger(0);
        this.pendingRequests =
                new HashMap<MessageId, PendingRequest>();
        // Holds deferred requests, at most maxPendingRequests of them, until sendNextPending
        // writes them.
        this.requestQueue = new RequestQueue(maxPendingRequests);
        this.primaryHandler = messageFilter;
        this.secondaryHandler = null;
        this.clintId = null;
        this.listener = null;
    }

    /**
     * The outcome of the connect arrives later through the listener. The return value only says
     * whether a connect was started (0) or the state forbade it (1002). The listener is replaced
     * even when the call is rejected.
     */
    public int start(ConnectionListener listener, int timeoutInMs) {
        this.listener = listener;

        synchronized(this.stateLock) {
            if (state == ConnectionState.STOPPED ||
                    state == ConnectionState.IDLE ||
                    state == ConnectionState.FAILED)
            {
                state = ConnectionState.STARTING;
                // Each start gets a fresh client id from the id source; dispatch passes it to the
                // filters.
                clintId = new CompositeId(this.clintIdSource);
                logger.log(Level.FINE, "Starting %1$s on %2$s", new Object[]{
                    serverAddress, clintId});
                executor.submit(new ConnectTask(serverAddress, timeoutInMs));
            }
            else {
                logger.warning("Starting Connection from an invalid state.");
                return 1002;
            }
        }
        return 0;
    }

    /**
     * From IDLE or FAILED this only marks STOPPED and returns 0, with no callback; a repeated stop
     * returns 1002. From STARTING it moves to STOPPING quietly and leaves the pending connect or
     * negotiation callback to finish at STOPPED. From STARTED it also drops the session and
     * reports EVENT_TERMINATED.
     */
    public int stop() {
        boolean callback = false;
        synchronized(this.stateLock) {
            if (state == ConnectionState.STOPPED ||
                    state == ConnectionState.STOPPING)
            {
                return 1002;
            }
            else if (state == ConnectionState.IDLE ||
                    state == ConnectionState.FAILED)
            {
                state = ConnectionState.STOPPED;
                return 0;
            }

            synchronized(this) {
                if (session != null) {
                    assert state == ConnectionState.STARTED;
                    // size() is the call this class makes on every session it gives up, here and
                    // in onNegotiated and onRead.
                    session.size();
                    session = null;
                }
            }

            callback = state == ConnectionState.STARTED;
            state = ConnectionState.STOPPING;
        }

        // The listener runs after stateLock is released, as on the other callback paths.
        if (callback) {
            listener.onEvent(ConnectionEvent.EVENT_TERMINATED,
                    SessionPlatform.ConnectionStatus.SESSION_TERMINATED);
        }
        return 0;
    }

    /**
     * Runs on the executor thread, and every failure ends in fail. An unresolvable host, or a stop
     * that arrived first, gives STARTING_FAILURE; an IOException from the connector gives
     * CONNECTION_FAILURE. fail turns either into a quiet STOPPED if a stop is pending.
     */
    private void connectTo(SessionOptions.ServerAddress address, int timeoutInMs) {
        try {
            synchronized(this.stateLock) {
                assert (state == ConnectionState.STARTING ||
                state == ConnectionState.STOPPING);
                if (state == ConnectionState.STOPPING) {
                    throw new IllegalStateException("Session is stopping!");
                }
                // Building the InetSocketAddress performs the name lookup; a failed lookup leaves
                // it unresolved rather than throwing.
                this.remoteAddress =
                    new InetSocketAddress(address.host(),address.port());
                if (this.remoteAddress.isUnresolved()) {
                    logger.log(Level.WARNING, "Unable to resolve host: %1$s",
                            address.host());
                    throw new IllegalArgumentException(
                            "Hostname resolution failure.");
                }

                // remoteAddress keeps the configured server for logging and for the address field,
                // while the actual connect may go to a local bbcomm port chosen by DapiSupAdapter.
                InetSocketAddress addressToConnect =
                    DapiSupAdapter.resolveAddress(clientMode, remoteAddress);
                // Starting the negotiator's clock before connecting means that, with the default
                // ConnectionStarter, connect time comes out of the negotiation budget: a 5000 ms
                // timeout and a 2000 ms connect leave about 3000 ms to negotiate.
                negotiator.handleEvent(timeoutInMs);
                this.connector.connect2(addressToConnect, eventManager,
                        negotiatedFlags, new AttemptCallback() {
                            @Override
                            public void onResult(AttemptResult result,
                                    Channel channel)
                            {
                                onChannelEvent(channel, result);
                            }
                        }, timeoutInMs);
            }
        }
        catch (IOException e) {
            fail(SessionPlatform.ConnectionStatus.CONNECTION_FAILURE);
        }
        catch (Exception e) {
            fail(SessionPlatform.ConnectionStatus.STARTING_FAILURE);
        }
    }

    /**
     * Called by the connector with the attempt outcome. If a stop came in while connecting, the
     * new channel is closed and the state ends at STOPPED with no listener call, matching how stop
     * treats STARTING.
     */
    private void onChannelEvent(Channel channel,
                                AttemptResult result )
    {
        if (result == AttemptResult.TIMEOUT) {
            fail(SessionPlatform.ConnectionStatus.CONNECTION_TIMEOUT);
            return;
        }
        else if (result != AttemptResult.SUCCESS) {
            fail(SessionPlatform.ConnectionStatus.CONNECTION_FAILURE);
            return;
        }

        boolean callback = false;
        synchronized(this.stateLock) {
            if (state == ConnectionState.STOPPING) {
                callback = true;
                state = ConnectionState.STOPPED;
            }
        }
        if (callback) {
            logger.info("channel connection callback after stop() called");
            channel.close();
            return;
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "connected to: %1$s", this.remoteAddress);
        }

        SessionNegotiator.StatusHandler handler
                 = new SessionNegotiator.StatusHandler() {
            @Override
            public void onNegotiation(NegotiationStatus status,
                    Sized object) {
                onNegotiated(status, object);
            }
        };
        // A nonzero return, such as -1 from ConnectionStarter when the deadline has already
        // passed, means negotiation never started; otherwise the result comes back through
        // onNegotiated.
        int ret = this.negotiator.negotiate(channel, handler);

        if (ret != 0) {
            fail(SessionPlatform.ConnectionStatus.START_NEGOTIATION_FAILURE);
        }
    }

    /**
     * The negotiated object is cast to HandlerApiSession, so the decoder factory must produce that
     * type. If stop came first, the new session is given up with size() instead of being
     * installed, and no event is sent.
     */
    private void onNegotiated(NegotiationStatus status, Sized session) {
        if (status != SessionNegotiator.NegotiationStatus.SUCCESS) {
            fail(SessionPlatform.ConnectionStatus.NEGOTIATION_FAILURE);
            return;
        }

        boolean callback = false;
        synchronized(this.stateLock) {
            if (state == ConnectionState.STOPPING) {
                callback = true;
                state = ConnectionState.STOPPED;
            }
            else {
                synchronized(this) {
                    this.session = (HandlerApiSession)session;
                    // The handler is set before start(), so reads from the running session reach
                    // onRead.
                    this.session.setHandler(new MessageHandler()
                    {
                        @Override
                        public void onMessage(ReadResult result,
                                ProtocolMessage message, ByteBuffer payload)
                        {
                            onRead(result, message, payload);
                        }
                    });
                    this.session.start();
                    // localAddress is read only after the session has started; applyAddresses
                    // needs it for every request.
                    this.localAddress = this.session.getChannel()
                            .getLocalAddress();
                }
                logger.log(Level.INFO, "Session established with: %1$s",
                        this.remoteAddress);
                state = ConnectionState.STARTED;
                // Wakes any thread waiting on stateLock for the state to leave STARTING.
                this.stateLock.notifyAll();
            }
        }
        if (callback) {
            logger.info("sessionCreationCb called after stop() called");
            session.size();
        }
        else {
            this.listener.onEvent(ConnectionEvent.EVENT_CONNECTED,
                    SessionPlatform.ConnectionStatus.SUCCESS);
        }
    }

    /**
     * Called for every read from the session. On a failed read the connection moves to STOPPED and
     * the session is detached. If stop or an earlier failure already took the session, nothing
     * more happens, so termination is reported at most once per session.
     */
    private void onRead(ReadResult result, ProtocolMessage message,
            ByteBuffer payload)
    {
        HandlerApiSession toSize = null;
        if (result != ReadResult.SUCCESS) {
            logger.log(Level.WARNING, "Read failed, ReadStatus: %1$s", result);

            synchronized(this.stateLock) {
                this.state = ConnectionState.STOPPED;
                synchronized(this) {
                    toSize = this.session;
                    this.session = null;
                }
            }
            if (toSize == null)
                return;

            toSize.size();
            // Iterates a copy because failRequest removes each entry from pendingRequests. Queued
            // requests are also in that map, so they are failed and dequeued too.
            HashMap<MessageId, PendingRequest> oldMap =
                new HashMap<MessageId, PendingRequest>(
                        this.pendingRequests);
            for (MessageId handle: oldMap.keySet()) {
                failRequest(handle, SessionPlatform.RequestStatus.IO_ERROR);
            }
            // Nothing is in flight on the dropped session, so the counter restarts at zero.
            this.outstandingCount.set(0);
            this.listener.onEvent(ConnectionEvent.EVENT_TERMINATED,
                    SessionPlatform.ConnectionStatus.SESSION_IO_ERROR);
        }
        else {
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "Received message of type %1$s",
                        MessageTypeNames.toString(
                                message.getHeaderFlags()));
            }
            dispatch(result, message, payload);
        }
    }

    public void setSecondaryHandler(SessionPlatform.MessageFilter filter) {
        this.secondaryHandler = filter;
    }

    public IntId getClientIdSource() {
        return this.clintIdSource;
    }

    /**
     * requestId is stamped into the message so the reply can be matched through
     * MessageId.fromMessage. A request expecting a reply is registered before any write, so a fast
     * reply finds its entry. Example: with maxOutstandingRequests 2 and two requests in flight, a
     * third is queued; if the queue also refuses it, the entry is removed again and
     * QueueOverflowException is thrown.
     */
    public void submitRequest(ProtocolMessage message, ByteBuffer[] payload,
            SessionPlatform.ResponseHandler handler, MessageId requestId,
            boolean replyExpected, boolean bypass)
    throws QueueOverflowException
    {
        message.setEncodedValue(requestId.get());

        if (replyExpected) {
            PendingRequest pending =
                new PendingRequest(requestId, handler, message, payload);
            synchronized(this.pendingRequests) {
                this.pendingRequests.put(requestId, pending);
            }
            if (this.outstandingCount.get() >= this.maxOutstandingRequests) {
                if (this.requestQueue.enqueue(pending, bypass) != 0) {
                    // A bypass enqueue is expected never to be refused.
                    assert !bypass;
                    logger.warning("Reach the max of pending requests");
                    synchronized(this.pendingRequests) {
                        this.pendingRequests.remove(requestId);
                    }
                    throw new QueueOverflowException("MaxOutstandingRequests" +
                            " reached: " + this.maxOutstandingRequests +
                            " and MaxPendingRequests reached: " +
                            this.maxPendingRequests);
                }
                return;
            }
        }
        // Messages sent without expecting a reply never count toward outstandingCount.
        try {
            sendRequest(message, payload);
            if (replyExpected) {
                this.outstandingCount.incrementAndGet();
            }
        }
        catch (IOException e) {
            logger.log(Level.WARNING, "IO_ERROR sending Request for " +
                    "[correlation:  msgType: %1$s serviceCode: %2$s] -- %3$s",
                    new Object[] {
                            message.getHeaderFlags(), message.getLength(), e});
            // The id is recovered from the message; a request without a reply was never
            // registered, so failRequest then does nothing.
            MessageId handle = MessageId.fromMessage(message);
            failRequest(handle, SessionPlatform.RequestStatus.IO_ERROR);
        }
    }

    /**
     * An id that is unknown, or already answered or failed, is ignored. A request still in the
     * queue was never written, so removing it is enough and the counter is untouched. Otherwise a
     * cancel message is sent, the in-flight slot is freed, and one queued request may go out.
     */
    public void cancelRequest(MessageId requestId) throws IOException {
        boolean found;
        synchronized(this.pendingRequests) {
            found = this.pendingRequests.remove(requestId) != null;
        }

        if (!found) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "RequestId %1$s not found in request " +
                        "registry.", requestId);
            }
            return;
        }

        if (this.requestQueue.remove(requestId)) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "RequestId %1$s found in pendingQueue and is removed.",
                        requestId);
            }
            return;
        }

        try {
            sendCancel(requestId);
        }
        catch (IOException e) {
            logger.log(Level.INFO, "IO_ERROR cancelling Request for " +
                    "requestId: %1$s; %2$s", new Object[] { requestId, e });
            failRequest(requestId, SessionPlatform.RequestStatus.IO_ERROR);
        }

        // The counter is decremented even when sending the cancel failed.
        this.outstandingCount.decrementAndGet();
        sendNextPending();
    }

    /**
     * Needs a live session; before negotiation finishes, or after stop or a read failure, the
     * field is null.
     */
    public ConnectionOptions getStatistics() {
        return this.session.getListener();
    }

    public CompositeId getClientId() {
        return this.clintId;
    }

    public SessionOptions.ServerAddress getServerAddress() {
        return this.serverAddress;
    }

    public InetSocketAddress getRemoteAddress() {
        return this.remoteAddress;
    }

    public boolean isConnected() {
        return this.state == ConnectionState.STARTED;
    }

    /**
     * The session is copied under this, the lock that stop and onRead use to detach it, and the
     * write itself runs unlocked. A missing session surfaces as an IOException, which the request
     * paths turn into IO_ERROR.
     */
    public void writeMessage(ProtocolMessage message, ByteBuffer[] payload)
    throws IOException
    {
        HandlerApiSession topSession;
        synchronized(this) {
            topSession = this.session;
        }
        if (topSession == null)
            throw new IOException("Invalid session.");

        topSession.write(message, payload, this.negotiatedFlags);
    }

    public InetSocketAddress getLocalAddress(){
        return this.localAddress;
    }

    private void sendRequest(ProtocolMessage message, ByteBuffer[] payload)
    throws IOException
    {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE,
                    "%1$s <-- request %2$d, type: %3$s",
                    new Object[] {
                            this.clintId,message.getEncodedValue(),
                            MessageTypeNames.toString(
                                    message.getHeaderFlags()) });
        }
        applyAddresses(message);
        writeMessage(message, payload);
    }

    /**
     * Each outgoing message carries the raw local and remote IP bytes (4 for IPv4, 16 for IPv6)
     * and both ports. localAddress is set only after negotiation, so this needs an established
     * session.
     */
    private void applyAddresses( ProtocolMessage message ) {
        ByteArrayPairMessage addr = new ByteArrayPairMessage(
            this.localAddress.getAddress().getAddress(),
            this.remoteAddress.getAddress().getAddress(),
            this.localAddress.getPort(),
            this.remoteAddress.getPort());

        message.addField( addr );
    }

    /**
     * Reports EVENT_FAILED unless a stop is pending, in which case the state quietly settles at
     * STOPPED.
     */
    private void fail(SessionPlatform.ConnectionStatus status) {
        synchronized(this.stateLock) {
            if (this.state == ConnectionState.STOPPING) {
                this.state = ConnectionState.STOPPED;
                return;
            }

            this.state = ConnectionState.FAILED;
            this.stateLock.notifyAll();
        }

        this.listener.onEvent(ConnectionEvent.EVENT_FAILED, status);
    }

    /**
     * Builds a message with type code 1226 and sequence number 0 that carries the id of the
     * request to cancel. It has no payload and goes through sendRequest, so it gets the address
     * field too.
     */
    private void sendCancel(MessageId requestId) throws IOException {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Sending cancelRequest for requestId %1$s",
                    requestId);
        }
        ProtocolMessage msg =
            new ProtocolMessage(1226, 0L);
        msg.setSequenceNumber(0);
        msg.setEncodedValue(requestId.get());
        sendRequest(msg, null);
    }

    /**
     * Sends at most one queued request; on success it takes the freed in-flight slot.
     */
    private void sendNextPending() {
        PendingRequest next = this.requestQueue.poll();
        if (next != null) {
            ProtocolMessage msg = next.target;
            ByteBuffer[] src = next.payload;
            msg.setEncodedValue(next.requestId.get());
            try {
                sendRequest(msg, src);
                this.outstandingCount.incrementAndGet();
            }
            catch (IOException e) {
                logger.log(Level.WARNING, "IO_ERROR sending Request for " +
                        "[correlation:  msgType: %1$s serviceCode: %2$s] -- %3$s",
                        new Object[] {
                                msg.getHeaderFlags(), msg.getLength(), e});
                MessageId handle = MessageId.fromMessage(msg);
                failRequest(handle, SessionPlatform.RequestStatus.IO_ERROR);
            }
        }
    }

    /**
     * Removes the request from both the registry and the queue, then tells its handler, passing a
     * null message and payload. A second call for the same id finds nothing and returns, so a
     * request is failed at most once.
     */
    private void failRequest(MessageId requestId,
                       SessionPlatform.RequestStatus status)
    {
        PendingRequest pending = null;
        synchronized(this.pendingRequests) {
            pending = this.pendingRequests.remove(requestId);
        }
        if (pending == null)
            return;

        this.requestQueue.remove(requestId);
        if (pending.responseHandler != null) {
            pending.responseHandler.onResponse(status, null, null, requestId);
        }
    }

    /**
     * The filters get the first look, primary and then secondary if set; a message either one
     * accepts goes no further.
     */
    private void dispatch(ReadResult result, ProtocolMessage message,
            ByteBuffer payload)
    {
        logger.log(Level.FINEST, "Read Status received: %1$s",
                new Object[] { result });

        if (this.primaryHandler.accept(message, payload, clintId)) {
            return;
        }
        if (this.secondaryHandler != null &&
                this.secondaryHandler.accept(message, payload, clintId))
        {
            return;
        }
        MessageId requestId = MessageId.fromMessage(message);
        // A compressed message, or header flags equal to 1058, is a partial response: the entry
        // stays registered and keeps its slot. Any other message is final, so it removes the entry
        // and frees the slot.
        boolean isPartialResponse = message.isCompressed() ||
            message.getHeaderFlags() == 1058;
        PendingRequest pending;

        synchronized(this.pendingRequests) {
            pending = isPartialResponse ?
                pendingRequests.get(requestId) :
                pendingRequests.remove(requestId);
        }

        // Replies for cancelled, failed or unknown ids are dropped here.
        if (pending == null) {
            logger.log(Level.FINE, "Received message for unknown contextid: %1$s msgType: %2$s",
                    new Object[] {
                            requestId, message.getHeaderFlags() });
            return;
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE,
                    "%1$s --> response for request %2$s, type: %3$s",
                    new Object [] {
                            this.clintId,pending.requestId,
                            MessageTypeNames.toString(
                                    message.getHeaderFlags()) });
            }

        if (!isPartialResponse) {
            this.outstandingCount.decrementAndGet();
        }

        ResponseHandler handler = pending.responseHandler;
        assert (handler != null);

        RequestStatus response = isPartialResponse ?
            RequestStatus.PARTIAL_RESPONSE : RequestStatus.FINAL_RESPONSE;

        // Header flags 956 replace either status with FAILED; whether the entry was kept has
        // already been decided above.
        if (message.getHeaderFlags() == 956)
        {
            response = RequestStatus.FAILED;
        }

        // The handler's return value decides whether a queued request is sent. Example: with a cap
        // of 1, request A in flight and B queued, A's final reply drops the count to 0; if the
        // handler returns true, B is written and the count goes back to 1.
        boolean bIssueNextRequest = handler.onResponse(response, message,
                payload, requestId);

        if (!bIssueNextRequest)
            return;

        sendNextPending();
    }

    private IntId clintIdSource;
    private final ConnectionAttempt connector;
    private final Logger logger;

    private final AtomicInteger outstandingCount;
    /**
     * Guarded by its own monitor; holds queued requests as well as those in flight.
     */
    private final Map<MessageId, PendingRequest> pendingRequests;
    private final RequestQueue requestQueue;
    private final Object stateLock;
    private final SessionNegotiator negotiator;
    private final MessageFilter primaryHandler;
    private final EventDispatcher eventManager;

    private int maxOutstandingRequests;
    private int maxPendingRequests;
    private ConnectionListener listener;

    private int negotiatedFlags;

    /**
     * Written only under stateLock; isConnected reads it without the lock.
     */
    private ConnectionState state;
    private final SessionOptions.ClientMode clientMode;
    /**
     * Guarded by this, and set or cleared only while stateLock is also held.
     */
    private HandlerApiSession session;

    private final SessionOptions.ServerAddress serverAddress;
    private CompositeId clintId;
    private InetSocketAddress remoteAddress;
    private InetSocketAddress localAddress;

    private ExecutorService executor;

    /**
     * Set without locking; dispatch reads it for each message.
     */
    private MessageFilter secondaryHandler;
}
