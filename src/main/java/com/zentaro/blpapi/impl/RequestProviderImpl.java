/*
 * Tracks outgoing requests from encoding to final response. Each logical request gets a
 * RequestState, indexed by correlation ID when one is given, that owns the set of wire-level
 * MessageIds it was sent under. One request may have several such ids because it can be split
 * client-side into range-limited sends or resubmitted by the server. Each MessageId maps to a
 * PendingRequest that holds the encoded message and its buffers. The sendRequest variants build a
 * state and go through dispatchRequest and encodeAndSend, which register ids and arm an optional
 * timeout. Responses come back through the channel to onResponse, and cancellation arrives from
 * onCancel, the timer or stop. The provider-wide lock guards pendingRequests and the stopped flag,
 * while each RequestState guards its own ids with its own lock.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.NotFoundException;

import com.zentaro.blpapi.impl.ResubmitMessage.ResubmitType;
import com.zentaro.blpapi.impl.SessionPlatform.RequestStatus;
import com.zentaro.blpapi.impl.SessionPlatform.ResponseHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestProviderImpl extends AbstractEventSender {

    private Logger logger = null;
    private final SessionPlatform channel;
    private final TimerEventManager timer;
    /**
     * Keyed by the id the channel returned for each send. Entries are removed on a non-partial
     * response or on cancellation, or the whole map is replaced by resendRequests; all access is
     * under lock.
     */
    private Map<MessageId, PendingRequest> pendingRequests;

    /**
     * Passed to every channel.sendRequest call so responses for any id route back to onResponse.
     */
    private final ResponseHandler responseListener;
    /**
     * Exposed through getCancelListener; each notification cancels every listed correlator that
     * still has a tracked request.
     */
    private final CorrelationMessageHandler cancelListener;

    /**
     * Concurrent map, so stop can iterate it while cancelRequest removes entries. Only states with
     * a non-null correlation ID are put here, and a later request with the same ID replaces the
     * earlier entry.
     */
    private Map<CorrelationID, RequestState> requestsByCorrelationId;
    private final Object lock = new Object();
    /**
     * Once stop sets this, dispatchRequest drops new requests without sending them or notifying
     * any handler.
     */
    private boolean stopped;

    /*
     * Holds state associated with a Request, no matter how many times the
     * request was dispatched.
     */
    private class RequestState {
        /**
         * Becomes null after cancelAndDrainIds; every accessor checks cancelled or null first.
         */
        private HashSet<MessageId> requestIds = new HashSet<MessageId>();
        /**
         * Guards requestIds, cancelled and timerHandle; it is a different object from the
         * provider's lock.
         */
        private final Object lock = new Object();

        private CorrelationID correlationId;
        private RequestMessage service;
        private OperationImpl requestSchema;
        private List<TypedIdentifier> options;
        private RequestContext encoding;

        private boolean cancelled = false;
        /**
         * Non-null while a timeout is armed. Whichever of cancelTimer or claimTimer runs first
         * clears it, so the timeout callback and a completed response cannot both act on it.
         */
        private Object timerHandle = null;

        /**
         * When non-null, encodeAndSend uses the channel overload that accepts it.
         */
        private CompositeId responseOptions = null;
        private EventCallback responseHandler = null;

        public RequestState() {
        }

        public RequestState(CorrelationID correlationId, List<TypedIdentifier> options,
                            RequestContext encoding, EventCallback responseHandler) {
            this();
            this.correlationId = correlationId;
            this.options = options;
            this.encoding = encoding;
            this.responseHandler = responseHandler;
        }

        public RequestState(CorrelationID correlationId, RequestMessage service,
                            List<TypedIdentifier> options, RequestContext encoding,
                            OperationImpl requestSchema, EventCallback responseHandler) {
            this();
            this.correlationId = correlationId;
            this.service = service;
            this.options = options;
            this.encoding = encoding;
            this.requestSchema = requestSchema;
            this.responseHandler = responseHandler;
        }

        public RequestState(CorrelationID correlationId, RequestMessage service,
                            List<TypedIdentifier> options, RequestContext encoding,
                OperationImpl requestSchema,
                            CompositeId responseOptions,
                EventCallback responseHandler) {
            this();
            this.correlationId = correlationId;
            this.service = service;
            this.options = options;
            this.encoding = encoding;
            this.requestSchema = requestSchema;
            this.responseOptions = responseOptions;
            this.responseHandler = responseHandler;
        }
        
        public CorrelationID getCorrelationId()
        {
            return correlationId;
        }

        public List<TypedIdentifier> getOptions() {
            return options;
        }

        public RequestContext getEncoding() {
            return encoding;
        }

        public RequestMessage getService()
        {
            return service;
        }

        public OperationImpl getRequestSchema()
        {
            return requestSchema;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public CompositeId getResponseOptions() {
            return responseOptions;
        }

        /**
         * Hands back the live id set and detaches it, so the caller owns it, and a second call
         * returns null. Within the same lock the state is marked cancelled, so addRequestId then
         * refuses ids and removeRequestId ignores them.
         */
        public Collection<MessageId> cancelAndDrainIds() {
            Collection<MessageId> result = null;
            synchronized (this.lock) {
                result = this.requestIds;
                this.requestIds = null;
                this.cancelled = true;
            }
            return result;
        }

        /**
         * Returns false and does not record the id once the state is cancelled.
         */
        public boolean addRequestId(MessageId id) {
            synchronized (this.lock) {
                if (this.cancelled) {
                    return false;
                }
                this.requestIds.add(id);
                return true;
            }
        }

        public void removeRequestId(MessageId id) {
            synchronized (this.lock) {
                if (this.cancelled) {
                    return;
                }
                this.requestIds.remove(id);
            }
        }

        /**
         * Zero both when the set is empty and after cancellation.
         */
        public int requestIdCount() {
            synchronized (this.lock) {
                return (this.requestIds != null) ? this.requestIds.size() : 0;
            }
        }

        /**
         * t is passed straight to the scheduler; dispatchRequest supplies an absolute wall-clock
         * time in milliseconds.
         */
        public void startTimer(EventDispatcher timer, long t, Callable<Void> callback) {
            synchronized (lock) {
                timerHandle = timer.schedule(t, callback);
            }
        }

        public void cancelTimer(EventDispatcher timer) {
            synchronized (lock) {
                if (timerHandle != null) {
                    timer.cancelTimer(timerHandle);
                    timerHandle = null;
                }
            }
        }

        /**
         * Lets the timeout callback proceed only if the timer was not already cancelled; it
         * returns true at most once per armed timer.
         */
        public boolean claimTimer() {
            synchronized (lock) {
                if (timerHandle == null) {
                    return false;
                } else {
                    timerHandle = null;
                    return true;
                }
            }
        }
    }

    /**
     * One entry per wire-level send; several entries may share the same RequestState after a
     * client split or a resubmit.
     */
    private class PendingRequest {
        public ProtocolMessage message;
        public ByteBuffer[] buffers;
        /**
         * resendRequests sends only entries with this flag set again and drops the rest from
         * tracking.
         */
        public boolean resendable;
        /**
         * resendRequests passes this back to channel.sendRequest in the position that
         * encodeAndSend fills with compressed.
         */
        public boolean buffering;
        public final RequestState state;

        public PendingRequest(ProtocolMessage message, ByteBuffer[] buffers, boolean resendable,
                              RequestState state, boolean buffering) {
            assert state != null;
            this.message = message;
            this.buffers = buffers;
            this.resendable = resendable;
            this.state = state;
            this.buffering = buffering;
        }
    }

    public RequestProviderImpl(SessionPlatform channel,
                               TimerEventManager timer,
                               int handlerId) {
        // Each handler id gets its own logger name, so log output can be filtered per provider.
        String loggerName = "blpapi.Session.RequestProvider." + handlerId;
        this.logger = LoggerFactory.getLogger(loggerName);

        this.channel = channel;
        this.timer = timer;
        this.pendingRequests = new TreeMap<MessageId, PendingRequest>();
        this.responseListener = new ResponseHandler() {
            @Override
            public boolean onResponse(RequestStatus status,
                                      ProtocolMessage message,
                                      ByteBuffer buffer,
                                      MessageId id) {
                return RequestProviderImpl.this.onResponse(status, message, buffer, id);
            }
        };

        this.cancelListener = new CorrelationMessageHandler() {
            public void notifyCorrelated(List<CorrelationID> correlators,
                                         List<TypedIdentifier> options) {
                RequestProviderImpl.this.onCancel(correlators);
            }
        };

        this.requestsByCorrelationId = new ConcurrentHashMap<CorrelationID, RequestState>();
        this.stopped = false;
    }

    // Encode and send a request.
    // This method accepts an EventCallback instance
    public void sendRequest(EventCallback responseHandler,
                            RequestContext context,
                            Resettable request,
                            CorrelationID correlationId,
                            short headerFlags,
                            long protocolOptions,
                            RecordMessage presence,
                            RecordMessage disabled,
                            List<TypedIdentifier> options,
                            boolean compressed,
                            boolean fragmented,
                            long timeoutMillis) {
        // Buffering is forced, so dispatchRequest is not expected to throw ImplException here;
        // with assertions disabled the catch simply returns.
        RequestState state = new RequestState(correlationId, options, context, responseHandler);
        try {
            dispatchRequest(state,
                    request, headerFlags, protocolOptions,
                    presence, disabled, compressed, true,
                    fragmented, timeoutMillis);
        } catch (ImplException e) {
            // ImplException can be thrown only if forceBuffering is false
            assert false : "sendRequest with FORCE_BUFFERING set should not throw " + e.toString();
        }
    }

    // Encode and send a request.
    // This method accepts an EventCallback instance
    public void sendRequest(EventCallback responseHandler,
                            RequestContext context,
                            Resettable request,
                            CorrelationID correlationId,
                            RequestMessage service,
                            OperationImpl requestSchema,
                            short headerFlags,
                            long protocolOptions,
                            RecordMessage presence,
                            RecordMessage disabled,
                            List<TypedIdentifier> options,
                            boolean compressed,
                            boolean fragmented,
                            long timeoutMillis) {
        // Supplying a service and schema lets dispatchRequest consider a client-side split of the
        // pivot array.
        RequestState state = new RequestState(correlationId, service, options, context, requestSchema , responseHandler);
        try {
            dispatchRequest(state,
                    request, headerFlags, protocolOptions,
                    presence, disabled, compressed, true,
                    fragmented, timeoutMillis);
        } catch (ImplException e) {
            // ImplException can be thrown only if forceBuffering is false
            assert false : "sendRequest with FORCE_BUFFERING set should not throw " + e.toString();
        }
    }

    public void sendRequest(EventCallback responseHandler,
                            RequestContext context,
                            Resettable request,
                            CorrelationID correlationId,
                            RequestMessage service,
                            OperationImpl requestSchema,
                            short headerFlags,
                            long protocolOptions,
                            CompositeId responseOptions) {
        // Carries response options, which select the other channel overload. There is no options
        // list and there are no presence or disabled fields; compressed is true, fragmented is
        // false and no timeout is set.
        RequestState state = new RequestState(correlationId, service, null, context, requestSchema, responseOptions, responseHandler);
        try {
            dispatchRequest(state,
                    request,
                    headerFlags, protocolOptions, null, null, true, true, false, 0);
        } catch (ImplException e) {
            // ImplException can be thrown only if forceBuffering is false
            assert false : "sendRequest with FORCE_BUFFERING set should not throw " + e.toString();
        }
    }

    public void sendRequestOrThrow(EventCallback responseHandler,
                            RequestContext context,
                            Resettable request,
                            CorrelationID correlationId,
                            RequestMessage service,
                            OperationImpl requestSchema,
                            short headerFlags,
                            long protocolOptions,
                            RecordMessage presence,
                            RecordMessage disabled,
                            List<TypedIdentifier> options,
                            boolean compressed,
                            boolean fragmented,
                            long timeoutMillis)
                    throws ImplException {
        // Unlike the sendRequest variants, buffering is not forced, so a channel failure surfaces
        // here as ImplException after removeRequest has already dropped the state.
        RequestState state = new RequestState(correlationId, service, options, context, requestSchema, responseHandler);
        dispatchRequest(state, request, headerFlags, protocolOptions, presence, disabled,
                compressed, false, fragmented, timeoutMillis);
    }

    private void dispatchRequest(RequestState state,
                                 Resettable request,
                                 short headerFlags,
                                 long protocolOptions,
                                 RecordMessage presence,
                                 RecordMessage disabled,
                                 boolean compressed,
                                 boolean forceBuffering,
                                 boolean fragmented,
                                 long timeoutMillis)
                    throws ImplException {
        assert state != null;
        ResubmitMessage resubmit = null;
        logger.log(Level.FINE, " <-- Request handle %1$s", state.hashCode());
        synchronized (lock) {
            // The check and all registration happen under one hold of the lock. So stop either
            // blocks this dispatch, or it sees the fully registered state when it later iterates.
            if (stopped) {
                logger.log(Level.FINE, "Send failed due to stopped requestProvider");
                return;
            }
            if (state.getCorrelationId() != null) {
                // Registered before any send, so onCancel can find the state as soon as the first
                // id exists.
                requestsByCorrelationId.put(state.getCorrelationId(), state);
            }

            /**
             * check if we need to pivot the request, if we have a requestSchema and its a ElementImpl and it has an "alias"
             */

            if (!(request instanceof ElementImpl) || null == state.getRequestSchema())
            {
                encodeAndSend(state, request, headerFlags, protocolOptions,
                              presence, disabled, resubmit, compressed,
                              forceBuffering, fragmented);
            }
            else
            {
                int startPos = 0;
                int endPos = 0;
                int capacity = -1;
                ArrayElement query = null;
                int seq = 0;
                int size = 0;
                ElementImpl implRequest = (ElementImpl)request;
                OperationImpl requestSchema = state.getRequestSchema();
                String alias = requestSchema.getAlias();
                boolean queryPivot = (alias == null) ? false : true;
                boolean withClientSplit = false;

                if (queryPivot)
                {
                    try
                    {
                        // The schema alias names an array child to split on, and its priority
                        // value is the maximum number of values per send. If the lookup fails or
                        // the child is not an array, a warning is logged and query stays null, so
                        // withClientSplit stays false and the request goes out whole.
                        query = (ArrayElement) implRequest.getElement(alias);
                        capacity = requestSchema.getPriority();
                        size = query.numValues();
                        withClientSplit = capacity > 0 && size > capacity;
                    }
                    catch (NotFoundException nfe)
                    {
                        logger.log(java.util.logging.Level.WARNING, "Bad schema failed to lookup pivot element: "+alias+" for: "+ requestSchema.name());
                    }
                    catch (ClassCastException cce)
                    {
                        logger.log(java.util.logging.Level.WARNING, "Bad schema pivot element: "+alias+" is  not an array for: "+ requestSchema.name());
                    }
                }
                // The service is dereferenced here, so this branch requires a state that carries a
                // schema to also carry a service.
                AsyncMessageLogger.logCorrelation(state.getService().getMessageLogger(),
                                            state.getCorrelationId() != null ? state.getCorrelationId() : new CorrelationID(),
                                            request.toString());
                if (withClientSplit)
                {
                    // setRange narrows the array in place before each encoding, so each message
                    // holds only the current slice. Example: capacity 3 and 7 values give ranges
                    // [0,3), [3,6) and [6,7) with sequence numbers 0, 1 and 2. Each goes out as
                    // its own message and id under the same state, and the last end is clipped to
                    // size.
                    while (startPos < size)
                    {
                        endPos = startPos + capacity;
                        endPos = endPos > size ? size : endPos;
                        query.setRange(startPos, endPos);
                        resubmit = new ResubmitMessage(ResubmitType.ClientSplit, seq++, startPos, size);
                        encodeAndSend(state, request, headerFlags, protocolOptions,
                                      presence, disabled, resubmit, compressed,
                                      forceBuffering, fragmented);
                        startPos = startPos + capacity;
                    }
                    
                }
                else
                {
                    encodeAndSend(state, request, headerFlags, protocolOptions,
                              presence, disabled, resubmit, compressed,
                              forceBuffering, fragmented);
                }
            }
            // A timeout of zero or less arms no timer.
            if (timeoutMillis > 0) {
                final RequestState stateFinal = state;
                Callable timerTask = new Callable() {
                    @Override
                    public Object call() throws Exception {
                        // claimTimer returns false if cancelTimer ran first, for example after the
                        // final response, so the callback then does nothing.
                        if (!stateFinal.claimTimer()) {
                            logger.log(java.util.logging.Level.INFO, "TimerCb for request that has already been cancelled");
                            return null;
                        }
                        logger.log(java.util.logging.Level.WARNING, "Request timed out for request handle %1$s", stateFinal.hashCode());
                        // The handler gets TIMEOUT only if this call actually cancelled
                        // outstanding ids; if a response or another cancel came first,
                        // cancelRequest returns false.
                        boolean cancelled = RequestProviderImpl.this.cancelRequest(stateFinal);
                        if (cancelled && stateFinal.responseHandler != null) {
                            logger.log(java.util.logging.Level.WARNING, "Cancelled request handle %1$s and Calling response handler", stateFinal.hashCode());
                            assert !Thread.holdsLock(lock);
                            stateFinal.responseHandler.onMessage(RequestStatus.TIMEOUT, null, null);
                        } else {
                            logger.log(java.util.logging.Level.WARNING, "Timeout request %1$s already got response", stateFinal.hashCode());
                        }
                        return null;
                    }
                };
                // The scheduler receives an absolute deadline: a 5000 ms timeout requested at
                // wall-clock time T fires at T + 5000.
                long timeoutTime = System.currentTimeMillis() + timeoutMillis;
                logger.log(java.util.logging.Level.FINE, "Set request timer %1$d milliseconds for request handle %2$s",
                        new Object[]{timeoutMillis, stateFinal.hashCode()});
                stateFinal.startTimer(timer, timeoutTime, timerTask);
            }
        }
    }

    private void encodeAndSend(RequestState state,
                               Resettable request,
                               short headerFlags,
                               long protocolOptions,
                               RecordMessage presence,
                               RecordMessage disabled,
                               ResubmitMessage resubmit,
                               boolean compressed,
                               boolean forceBuffering,
                               boolean fragmented) throws ImplException {
        ChunkedByteOutput output = new ChunkedByteOutput();
        try {
            BerEncodeHelper.encode(output, request);
        } catch (Exception e) {
            // An encoding failure drops the whole state, including ids from earlier slices of a
            // split. It surfaces as an unchecked ImplRuntimeException whatever the value of
            // forceBuffering.
            removeRequest(state);
            String errorString = String.format("Error encoding request %1$s [correlation: %2$s msgType: %3$d serviceCode: %4$d]", request, state.getCorrelationId(), headerFlags, protocolOptions);
            logger.log(Level.SEVERE, errorString, e);
            throw new ImplRuntimeException(errorString, e);
        }
        int length = output.size();
        ByteBuffer[] buffers = output.toBuffers();
        ProtocolMessage message = new ProtocolMessage(ProtocolMessage.DEFAULT_VERSION,
                ProtocolMessage.DEFAULT_HEADER_WORDS, headerFlags, protocolOptions);

        message.setSequenceNumber(length);
        message.setType(EncodingType.BER);
        // A presence record sets the compressed flag, and a disabled record sets the fragmented
        // flag. When both are given, both are added as fields.
        if (presence != null) {
            message.addField(presence);
            message.setCompressed(true);
        }
        if (disabled != null) {
            message.addField(disabled);
            message.setFragmented(true);
        }
        if (resubmit != null) {
            message.addField(resubmit);
        }
        // Null entries in the options list are skipped; resubmit appends the same options again.
        if (state.getOptions() != null) {
            for (TypedIdentifier ti : state.getOptions()) {
                if (ti != null) {
                    message.addField(ti);
                }
            }
        }

        // fragmented is stored as the resendable flag and compressed as buffering; these are the
        // values resendRequests reads later.
        PendingRequest pendingRequest = new PendingRequest(message, buffers,
                fragmented, state, compressed);
        MessageId requestId;

        synchronized (lock) {
            try {
                if (state.getResponseOptions() == null) {
                    requestId = channel.sendRequest(message, buffers, state.getEncoding(),
                            this.responseListener, compressed, forceBuffering);
                } else {
                    requestId = channel.sendRequest(message, buffers, state.getEncoding(),
                            this.responseListener, compressed, forceBuffering, state.getResponseOptions());
                }
            } catch (ImplException e) {
                // A send failure removes the state and all ids already sent for it before
                // rethrowing.
                removeRequest(state);
                throw e;
            }
            // Both records are made under the lock, so a response handled on another thread waits
            // in onResponse until the id is known here.
            pendingRequests.put(requestId, pendingRequest);
            state.addRequestId(requestId);
        }
    }

    /**
     * Unregisters the correlation ID and drains ids; a second call finds no ids and only repeats
     * the map removal.
     */
    private void removeRequest(RequestState state) {
        if (state.getCorrelationId() != null) {
            requestsByCorrelationId.remove(state.getCorrelationId());
        }
        Collection<MessageId> ids = state.cancelAndDrainIds();
        if (null == ids) {
            return;
        }
        synchronized (lock) {
            for (MessageId id : ids) {
                pendingRequests.remove(id);
            }
        }
    }

    private boolean onResponse(RequestStatus result,
                               ProtocolMessage message,
                               ByteBuffer buffer,
                               MessageId requestId) {
        PendingRequest pendingRequest;
        int remainingIds;

        synchronized (lock) {
            // IO_ERROR is acknowledged without touching pendingRequests, the state or the handler.
            if (result == RequestStatus.IO_ERROR) {
                return true;
            }
            // A partial response keeps the entry, so later chunks for the same id still resolve;
            // any other status consumes the entry.
            if (result == RequestStatus.PARTIAL_RESPONSE) {
                pendingRequest = pendingRequests.get(requestId);
            } else {
                pendingRequest = pendingRequests.remove(requestId);
            }
            if (pendingRequest == null) {
                // Response was either already handled or cancelled,
                // nothing to be done here.
                logger.log(java.util.logging.Level.FINER, "Unknown request id: %1$s", requestId);
                return true;
            }
            if (result != RequestStatus.PARTIAL_RESPONSE) {
                pendingRequest.state.removeRequestId(requestId);
            }
            // Counted under the lock that removed this id, so only one chunk sees none left.
            remainingIds = pendingRequest.state.requestIdCount();

            // Message type 1225 asks for the request to be resubmitted
            if (null != message && message.getHeaderFlags() == 1225) {
                // The resubmit replaces the id while the lock is still held, and the handler is
                // not called; this is the only path that returns false.
                resubmit(pendingRequest, requestId, message, buffer);
                return false;
            }
        }
        // Example: a request split into three sends. The first two FINAL responses leave 2 and
        // then 1 ids and reach the handler as PARTIAL_RESPONSE. Only the third, which leaves 0, is
        // delivered as FINAL_RESPONSE.
        if (remainingIds > 0) {
            if (result == RequestStatus.FINAL_RESPONSE) {
                result = RequestStatus.PARTIAL_RESPONSE;
            }
        }

        assert pendingRequest.state != null;
        // Final or failed outcome: the correlation mapping and the timer are cleared, so neither
        // onCancel nor the timeout can act afterwards.
        if (result != RequestStatus.PARTIAL_RESPONSE) {
            if (pendingRequest.state.getCorrelationId() != null) {
                requestsByCorrelationId.remove(pendingRequest.state.getCorrelationId());
            }
            pendingRequest.state.cancelTimer(timer);
            // Any other non-partial status fails the whole request. Sibling ids still outstanding
            // from a split are drained, removed and cancelled on the channel.
            if (result != RequestStatus.FINAL_RESPONSE) {
                synchronized (lock) {
                    Collection<MessageId> ids = pendingRequest.state.cancelAndDrainIds();
                    if (null != ids) {
                        logger.info("One of split requests failed. Cancelling others.");
                        for (MessageId id : ids) {
                            if (pendingRequests.remove(id) != null) {
                                try {
                                    channel.cancelRequest(id);
                                } catch (IOException e1) {
                                    // a failed cancellation is ignored
                                }
                            }
                        }
                    }
                }
            }
        }
        
        logger.log(Level.FINE, " --> Response for requestId: %1$s, result: %2$s, request handle: %3$s",
                new Object[]{requestId, result, pendingRequest.state.hashCode()});
        // The handler is called outside the lock, as the assert checks, so a slow handler does not
        // hold up other responses or sends.
        if (pendingRequest.state.responseHandler != null) {
            assert !Thread.holdsLock(lock);
            pendingRequest.state.responseHandler.onMessage(result, message, buffer);
        }
        return true;
    }

    /**
     * Null correlators, and those with no tracked request, are ignored; no handler is notified
     * from here.
     */
    private void onCancel(List<CorrelationID> correlators) {
        for (CorrelationID correlator : correlators) {
            if (correlator != null) {
                RequestState state = requestsByCorrelationId.get(correlator);
                if (state != null) {
                    cancelRequest(state);
                }
            }
        }
    }

    /**
     * Returns true only when this call removed the correlation mapping, if there is one, and
     * drained at least one id. A cancel that comes after a completed response or an earlier cancel
     * returns false. Requests without a correlation ID skip the map check and rely on the id drain
     * alone.
     */
    private boolean cancelRequest(RequestState state) {
        if ((null != state.getService()) && (null != state.getCorrelationId())){
            AsyncMessageLogger.logCorrelation(state.getService().getMessageLogger(),
                                            state.getCorrelationId(),
                                            "Cancel request ");
        }
        Collection<MessageId> ids = null;
        synchronized (lock) {
            if (state.getCorrelationId() != null
                    && requestsByCorrelationId.remove(state.getCorrelationId())
                    == null) {
                return false;
            }
            ids = state.cancelAndDrainIds();
            if (ids == null || ids.isEmpty()) {
                return false;
            }
            // Cancelling the timer leaves a pending timeout callback nothing to claim.
            state.cancelTimer(timer);
            for (MessageId id : ids) {
                if (pendingRequests.remove(id) != null) {
                    try {
                        // Only ids still pending get a channel cancel; a cancel failure is logged,
                        // and the request is still reported as cancelled.
                        channel.cancelRequest(id);
                    } catch (IOException e) {
                        logger.fine("Sending cancellation request failed with IOException");
                    }
                }
            }
        }
        return true;
    }

    public CorrelationMessageHandler getCancelListener() {
        return this.cancelListener;
    }

    private void resubmit(PendingRequest requestState, MessageId oldRequestId,
                          ProtocolMessage prevMessage, ByteBuffer resubmitMessage) {

        assert !requestState.state.isCancelled() : "Should never happen based on locks in cancelRequest";

        MessageId newId = null;
        ByteBuffer[] requestData = new ByteBuffer[1];
        requestData[0] = resubmitMessage;

        // The server's resubmit payload becomes the single body buffer. Its remaining byte count
        // is recorded through setSequenceNumber, and the new header reuses the original message's
        // header flags.
        int resubmitLength = resubmitMessage.remaining();
        ProtocolMessage rsubmitMsg = new ProtocolMessage(
                requestState.message.getHeaderFlags(), prevMessage.getLength());
        rsubmitMsg.setSequenceNumber(resubmitLength);
        rsubmitMsg.setType(EncodingType.BER);
        // A field of the given type carried by the server message is copied forward, followed by a
        // ServerResubmit marker and the request options.
        BinaryElement prevRsubmit = prevMessage.findByType(2);
        if (null != prevRsubmit) {
            rsubmitMsg.addField(prevRsubmit);
        }
        rsubmitMsg.addField(new ResubmitMessage(ResubmitType.ServerResubmit));
        if (requestState.state.getOptions() != null) {
            for (TypedIdentifier ti : requestState.state.getOptions()) {
                if (ti != null) {
                    rsubmitMsg.addField(ti);
                }
            }
        }

        try {
            newId = channel.sendRequest(rsubmitMsg, requestData,
                    requestState.state.getEncoding(), this.responseListener, true, true);
        } catch (ImplException e) {
            assert false : "PlatformProxy.sendRequest with FORCE_BUFFERING should not throw " + e.toString();
            return;
        }

        // The same PendingRequest, with its original message and buffers, is filed under the new
        // id, and the state's id set swaps the old id for the new one.
        this.pendingRequests.put(newId, requestState);
        requestState.state.removeRequestId(oldRequestId);
        requestState.state.addRequestId(newId);
    }

    /**
     * Swaps in a fresh map and resends every resendable entry under a new id, rewinding its
     * buffers first because the earlier send consumed them. Non-resendable entries leave tracking,
     * so later responses for them count as unknown ids. If a send throws ImplException the method
     * returns, and entries not yet reached stay out of the new map.
     */
    public void resendRequests() {
        MessageId id = null;
        synchronized (lock) {
            Map<MessageId, PendingRequest> currentRequests = pendingRequests;
            pendingRequests = new TreeMap<MessageId, RequestProviderImpl.PendingRequest>();
            for (Map.Entry<MessageId, PendingRequest> entry : currentRequests.entrySet()) {
                PendingRequest record = entry.getValue();
                if (!record.resendable) {
                    continue;
                }
                ByteBuffer[] buffers = record.buffers;
                for (ByteBuffer buffer : buffers) {
                    buffer.rewind();
                }
                try {
                    id = channel.sendRequest(
                            record.message,
                            record.buffers,
                            record.state.getEncoding(),
                            this.responseListener,
                            record.buffering, true);
                } catch (ImplException e) {
                    return;
                }
                pendingRequests.put(id, record);
                record.state.removeRequestId(entry.getKey());
                record.state.addRequestId(id);
            }
        }
    }

    /**
     * Only the first call acts. The flag is set under the lock, then each correlation-tracked
     * request is cancelled outside the lock, and its handler is told IO_ERROR if that cancel
     * succeeded. Requests sent without a correlation ID are not in that map and are left
     * untouched.
     */
    public void stop() {
        logger.log(Level.FINER, "Stopping RequestProviderImpl");
        synchronized (lock) {
            if (stopped) {
                logger.log(Level.FINER, "RequestProviderImpl already stopped");
                return;
            }
            stopped = true;
        }
        for (RequestState state : requestsByCorrelationId.values()) {
            boolean cancelled = cancelRequest(state);
            if (cancelled) {
                if (state.responseHandler != null) {
                    assert !Thread.holdsLock(lock);
                    state.responseHandler.onMessage(RequestStatus.IO_ERROR, null, null);
                }
            }
        }
    }
}
