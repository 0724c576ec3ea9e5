/*
 * Tracks authorization requests for identities and drives them over the session's connections.
 * requestAuthorization encodes each request once and wraps it in an AuthV2Handler (operation id
 * 99) or an AuthVCHandler (any other id, possibly expanded into one child request per resolved
 * token). It registers the handler in AuthRegistry, which binds it to a connection where that
 * identity has no request yet, and sends it at once if a connection was found. Responses,
 * permission replies and server-pushed updates come back through callbacks that update the
 * identity's entitlements and dispatch events. onConnectionUp and onConnectionDown move requests
 * between connections and each identity's unassigned list, so requests are sent again after
 * failover, and registry reads and writes happen under one ReentrantLock that several paths
 * release briefly around callbacks and dispatch.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.Name;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/////////////////////////////////////////////////////////////////////////////
public class AuthorizationManager {
    /**
     * Message name given to the request-status events built by sendFailure.
     */
    private static final Name REQUEST_FAILURE = Name.getName("RequestFailure");
    /**
     * Element name read from a request to find its token, and set on each extra request that
     * expandTokenRequests builds.
     */
    private static final Name TOKEN = Name.getName("token");
    /**
     * Sends authorization and node status messages, cancels sends by handle, and reports the
     * protocol mode that picks the permission listener.
     */
    private final SessionPlatform channel;
    /**
     * Sends the follow-up permission requests after an AuthVCHandler gets a response with header
     * flags 1058.
     */
    private final AbstractEventSender permissionService;
    /**
     * Maps one token name to the list of tokens a request is expanded into.
     */
    private final TokenGenerator tokenResolver;
    /**
     * Session-wide dispatcher, used when a request has no EventQueue of its own and always for
     * authorization status updates.
     */
    private final MessageListener eventDispatcher;
    /**
     * Checks that an identity is current before a request is accepted, and maps identity ids from
     * updates back to identities.
     */
    private final IdentityStore identityFactory;
    private final AuthRegistry registry;
    /**
     * When true, responses with header flags 1058 are reported as RESPONSE events instead of
     * PARTIAL_RESPONSE.
     */
    private final boolean finalResponses;
    /**
     * Guards the registry and the request flags; it is reentrant because locked methods call
     * others that lock again, such as AuthVCHandler.sendRequest from requestAuthorization.
     */
    private final Lock lock;
    private final Logger logger;

    /////////////////////////////////////////////////////////////////////////
    private static long combineIds(int identityId, int authId) {
        // Packs the identity id into the upper 32 bits and the auth id into the lower 32; identity
        // 7 with auth 0 gives 7 << 32 = 30064771072, the form written into request address
        // records.
        long value = identityId;
        value <<= 32;
        value |= authId;
        return value;
    }

    /////////////////////////////////////////////////////////////////////////
    private static int getIdentityId(long value) {
        // Reverses combineIds for the upper half: shifting right by 32 brings the identity id down
        // and the int cast keeps it, so 30064771072 gives back 7.
        return (int)((value >> 32) & ~0L);
    }

    /////////////////////////////////////////////////////////////////////////
    private static int getAuthId(long value) {
        // The int cast keeps only the lower 32 bits, which combineIds filled with the auth id.
        return (int)(value & ~0L);
    }

    /////////////////////////////////////////////////////////////////////////
    private class AuthRequest {
        /**
         * Holds one authorization request and the state that the registry and handlers share. The
         * request is encoded once in the constructor, and the same buffers are rewound for every
         * send. connection is null while the request sits in its identity's unassigned list. The
         * flags record whether a response was already delivered, whether a VC send awaits its
         * reply, and whether the request was cancelled.
         */
        public final RequestImpl request;
        public final RequestContext identity;
        /**
         * Key in the registry's correlation map; for expanded token requests it wraps a
         * ChildCorrelation, which unwrapCorrelationId turns back into the caller's id.
         */
        public final CorrelationID correlationId;
        /**
         * May be null, in which case events go to the session dispatcher.
         */
        public final EventQueue listener;
        public final CorrelationCallback resultCallback;
        public final OperationImpl operation;
        public final RequestMessage service;
        public final ProtocolMessage requestMessage;
        public final ByteBuffer[] requestBuffers;
        /**
         * Set by the registry when the request is bound to a connection, and cleared when it is
         * released or removed, or when its connection goes down.
         */
        public CompositeId connection;
        /**
         * Set once the response has been handed on (markSent, markRelatedSent); canSend uses it to
         * stop a second delivery when the request is sent again on a new connection.
         */
        public boolean sent;
        /**
         * Set by AuthVCHandler before sending and cleared by markSent, releaseRequest or
         * removeConnection; while it is set, related requests may not dispatch.
         */
        public boolean waiting;
        /**
         * Set by completeAuthorization; responses and permission replies arriving afterwards are
         * dropped.
         */
        public boolean cancelled;
        /**
         * Handle of the last channel send, used by onConnected to cancel it.
         */
        public AbstractEventSender.MessageId sendHandle;

        /////////////////////////////////////////////////////////////////////
        public AuthRequest(
                RequestImpl request,
                RequestContext identity,
                CorrelationID correlationId,
                EventQueue listener,
                CorrelationCallback resultCallback) {
            this.request = request;
            this.identity = identity;
            this.correlationId = correlationId;
            this.listener = listener;
            this.resultCallback = resultCallback;

            sent = false;
            waiting = false;

            operation = this.request.getOperation();
            service = (RequestMessage) this.request.service();

            // The root element is encoded into chunks once; a failure is logged and rethrown as
            // ImplRuntimeException, so no AuthRequest exists for a request that cannot be encoded.
            ChunkedByteOutput writer = new ChunkedByteOutput();
            try {
                BerEncodeHelper.encode(writer, (Resettable) request.getRootElement());
            }
            catch (Exception e) {
                String msg = String.format(
                        "Error encoding request for service '%1$s' operation '%2$s'",
                        service.name(),
                        operation.name());
                logger.log(Level.SEVERE, msg, e);
                throw new ImplRuntimeException(msg, e);
            }

            // The payload size is read before toBuffers and stored in the header through
            // setSequenceNumber.
            int payloadSize = writer.size();
            requestBuffers = writer.toBuffers();

            requestMessage = new ProtocolMessage(
                    1227,
                    operation.getOperationId().intValue());
            requestMessage.setType(EncodingType.BER);
            requestMessage.setFlags((short)16);
            requestMessage.setSequenceNumber(payloadSize);

            // Address record 0 carries the identity's user handle id in the upper 32 bits and 0 in
            // the lower, so a handle id of 7 is written as 30064771072.
            RecordMessage address = new RecordMessage(5);
            address.addRecord(
                    0, combineIds(identity.getUserHandleId(), 0));
            requestMessage.addField(address);

            // A timeout of 0 adds no option field.
            int timeout = operation.getTimeout();
            if (timeout != 0) {
                requestMessage.addField(new CountOption(timeout));
            }

            // Feature usage fields, built from a null argument, are appended after the address and
            // timeout fields.
            for (TypedIdentifier optionField : FeatureUsageBuilder.buildFeatureMessages(null)) {
                requestMessage.addField(optionField);
            }
        }

        /////////////////////////////////////////////////////////////////////
        public void invokeCallback(boolean unlock) {
            // Runs the caller's callback with the parent correlation id, so each child of an
            // expanded request reports the id the caller passed in.
            if (resultCallback == null) {
                return;
            }

            // When the caller holds the lock, one hold is dropped around the callback and taken
            // back in finally, even if the callback throws.
            if (unlock) {
                lock.unlock();
            }

            try {
                CorrelationID userCorrelationId = unwrapCorrelationId(correlationId);
                resultCallback.onCorrelation(userCorrelationId);
            }
            finally {
                if (unlock) {
                    lock.lock();
                }
            }
        }
    };

    /////////////////////////////////////////////////////////////////////////
    private interface PermissionRequester {
        /**
         * Sends the follow-up permission request for a user on a given connection; there is one
         * implementation per protocol mode.
         */
        void sendPermissionRequest(Bpuid userId, CompositeId connection);
    };

    /////////////////////////////////////////////////////////////////////////
    private interface AuthHandler {
        /**
         * sendRequest pushes the request on its bound connection, onConnected is called when a
         * request leaves its connection (connection down or completion), and getRequest exposes
         * the shared state to the registry.
         */
        void sendRequest();
        void onConnected(CompositeId conn);
        AuthRequest getRequest();
    };

    /////////////////////////////////////////////////////////////////////////
    private class AuthV2Handler implements AuthHandler, SessionPlatform.ResponseHandler {
        /**
         * Handles an authorization with operation id 99: one request and one response, whose
         * multipart body carries token data, entitlements and the user's response message.
         */
        private final AuthRequest request;

        /////////////////////////////////////////////////////////////////////
        public AuthV2Handler(AuthRequest req) {
            request = req;
        }

        /////////////////////////////////////////////////////////////////////
        @Override
        public void sendRequest() {
            logger.fine("Sending V2 authorization protocol request");

            // Earlier sends advance the buffers' positions, so they are rewound before every send,
            // including sends repeated after failover.
            for (ByteBuffer buf : request.requestBuffers) {
                buf.rewind();
            }
            // This handler receives the response, and the handle is kept so that onConnected can
            // cancel the send.
            request.sendHandle = channel.sendRequest(
                    request.requestMessage,
                    request.requestBuffers,
                    null,
                    this,
                    true,
                    request.connection);
        }

        @Override
        public boolean onResponse(
                SessionPlatform.RequestStatus requestStatus,
                ProtocolMessage message,
                ByteBuffer buffer,
                AbstractEventSender.MessageId messageId) {
            // Single-slot holder that parseResponse fills with the user-data part.
            ByteBuffer[] userData = new ByteBuffer[1];

            logger.log(Level.FINE,
                    "%1$s --> response AUTHv2 result: %2$s correlationid: %3$s",
                    new Object[] {
                        request.connection,
                        requestStatus,
                        request.correlationId});

            // canDispatch decides whether the user sees this response; callbackDone keeps the
            // callback from running a second time when finishRequest has already run it.
            boolean canDispatch;
            boolean callbackDone = false;
            lock.lock();
            try {
                if (request.cancelled) {
                    return true;
                }

                // Read before markSent below, which removes this handler from its connection's
                // pending list and would change the result.
                canDispatch = registry.canSend(this);

                // Responses that are unknown, FAILED or of the wrong type finish the request,
                // which removes it and runs the callback; IO_ERROR passes this check after the
                // request was put back in the unassigned list.
                if (!isValidResponse(requestStatus, message, request)) {
                    finishRequest(this);
                    return true;
                }

                // The request was already released to be sent again, so no event is produced.
                if (requestStatus == SessionPlatform.RequestStatus.IO_ERROR) {
                    return true;
                }

                AuthorizationAttributes authAttrs = new AuthorizationAttributes();
                DiscoveryOptions discAttrs = new DiscoveryOptions();
                // A parse failure has already sent a failure event before this returns false.
                if (!parseResponse(message, buffer, authAttrs, discAttrs, userData)) {
                    logger.fine("Failed to parse V2 authorization response");
                    finishRequest(this);
                    return true;
                }

                assert request.identity != null;

                // A nonzero error code ends the request: the callback runs inside finishRequest,
                // and canDispatch is forced true so the error response still reaches the listener.
                if (authAttrs.getErrorCode() != 0) {
                    request.identity.removeAuthOption(request.connection);
                    finishRequest(this);
                    callbackDone = true;
                    canDispatch = true;
                }
                else {
                    // On success the request leaves its connection's pending list; if it was the
                    // last one there, that connection's failover callback runs.
                    registry.markSent(this);

                    // An empty token leaves the identity's stored auth data as it was.
                    if (authAttrs.getAuthorizationToken().length > 0) {
                        request.identity.setAuthData(
                                authAttrs.getAuthorizationTokenType(),
                                authAttrs.getAuthorizationToken());
                    }

                    // This response carries only consumer entitlements, so the publish lists are
                    // set empty.
                    request.identity.setEntitlements(
                            discAttrs.getConsumerServices(),
                            discAttrs.getConsumerEids(),
                            new ArrayList<Integer>(),
                            new ArrayList<Integer>());

                    // The response message is stored as the identity's option for this connection.
                    request.identity.addOption(request.connection, message);
                }
            }
            finally {
                lock.unlock();
            }

            // The event is built and logged after the lock is released, so dispatch does not run
            // under this handler's hold.
            EventBase evt = EventFactory.createMessageEvent(
                    Event.EventType.RESPONSE,
                    request.correlationId,
                    request.service,
                    userData[0],
                    request.operation);
            AsyncMessageLogger.logEvent(
                    request.service.getMessageLogger(),
                    evt);

            // When canSend refused, for example when a request that had already delivered was sent
            // again after failover, the user gets neither a callback nor a second event.
            if (canDispatch) {
                if (!callbackDone) {
                    request.invokeCallback(false);
                }
                dispatchEvent(evt, request.listener);
            }

            return true;
        }

        /////////////////////////////////////////////////////////////////////
        private boolean parseResponse(
                ProtocolMessage message,
                ByteBuffer buffer,
                AuthorizationAttributes authAttrs,
                DiscoveryOptions discAttrs,
                ByteBuffer[] userData) {
            // Only a multipart body is decoded; anything else sends failure code 1000 with one
            // lock hold dropped and returns false.
            if (message.getType() != EncodingType.MULTIPART) {
                lock.unlock();
                try {
                    logger.warning("Bad encoding for authorization response");
                    sendFailure(
                            request,
                            1000,
                            "Failed to decode AuthorizationResponse",
                            "UNCLASSIFIED",
                            null);
                }
                finally {
                    lock.lock();
                }
                return false;
            }

            boolean hasAuthAttrs = false;
            boolean hasDiscAttrs = false;
            boolean hasUserData = false;

            // The record iterator's size argument comes from message.getTimestamp().
            BerInput input = new BerInput(buffer);
            RecordIterator it = new RecordIterator(
                    input, (int) message.getTimestamp());
            try {
                // Part 1 fills the authorization attributes and part 2 the discovery options,
                // while part 3 is duplicated so its position is independent of the input; other
                // labels are logged and skipped. An IOException ends the walk, and the checks
                // below decide the outcome.
                for (; it.isValid(); it.next()) {
                    ByteBuffer payload = it.getPayload();
                    switch (it.getType()) {
                    case 1:
                        SchemaEncodeHelper.encode(new BerInput(payload), authAttrs);
                        hasAuthAttrs = true;
                        break;
                    case 2:
                        SchemaEncodeHelper.encode(new BerInput(payload), discAttrs);
                        hasDiscAttrs = true;
                        break;
                    case 3:
                        userData[0] = payload.duplicate();
                        hasUserData = true;
                        break;
                    default:
                        logger.log(Level.WARNING, 
                                "Unknown authorization part label: %1$d",
                                it.getType());
                        break;
                    }
                }
            }
            catch (IOException e) {}

            // Token data is always required, privileges only when the error code is 0, and user
            // data always; an error response with parts 1 and 3 but no part 2 therefore passes.
            String msg = null;
            if (!hasAuthAttrs) {
                msg = "Failed to parse token data;";
            }
            else if (authAttrs.getErrorCode() == 0 && !hasDiscAttrs) {
                msg = "Failed to parse user privileges;";
            }
            else if (!hasUserData) {
                msg = "No user response available;";
            }

            // A missing part sends failure code 1004 with that text outside one lock hold, and the
            // false result makes the caller finish the request.
            if (msg != null) {
                lock.unlock();
                try {
                    logger.warning(msg);
                    sendFailure(
                            request,
                            1004,
                            msg,
                            "UNCLASSIFIED",
                            null);
                }
                finally {
                    lock.lock();
                }
                return false;
            }

            return true;
        }

        /////////////////////////////////////////////////////////////////////
        // Cancels the outstanding request; an authorized identity also
        // sends a node status update on the given connection.
        @Override
        public void onConnected(CompositeId conn) {
            try {
                channel.cancelRequest(request.sendHandle);
            }
            catch (IOException ex) {}

            if (!request.identity.isAuthorized()) {
                return;
            }

            // The update reports node status false for this identity.
            NodeStatusAttributes nodeStatus = new NodeStatusAttributes();
            nodeStatus.setNodeStatus(false);

            ChunkedByteOutput output = new ChunkedByteOutput();
            try {
                BerEncodeHelper.encode(output, nodeStatus);
            }
            catch (Exception e) {
                // This encode cannot fail.
                assert (e.toString() == null);
            }

            // Built like the request in AuthRequest (BER body, flags 16, payload size through
            // setSequenceNumber and the identity's address record), but with 1236 as the first
            // constructor argument and no timeout or feature fields.
            int messageSize = output.size();
            ByteBuffer[] buffers = output.toBuffers();
            ProtocolMessage message = new ProtocolMessage(
                    1236,
                    request.operation.getOperationId().intValue());
            message.setType(EncodingType.BER);
            message.setFlags((short)16);
            message.setSequenceNumber(messageSize);

            RecordMessage address = new RecordMessage(5);
            address.addRecord(0, combineIds(request.identity.getUserHandleId(), 0));
            message.addField(address);

            // Sent with no response handler to the conn argument, because completeAuthorization
            // has already cleared request.connection before calling onConnected.
            channel.sendRequest(
                    message,
                    buffers,
                    null,
                    null,
                    false,
                    conn);
        }

        /////////////////////////////////////////////////////////////////////
        @Override
        public AuthRequest getRequest() {
            return request;
        }
    };

    /////////////////////////////////////////////////////////////////////////
    private class AuthVCHandler implements AuthHandler, SessionPlatform.ResponseHandler {
        /**
         * Completes a VC authorization in protocol V2 mode: it sends a permission request keyed by
         * the user's bpuid string and, when the reply arrives, applies entitlements and delivers
         * the authorization event it was built with.
         */
        private class PermissionV2Listener
            implements PermissionRequester, AbstractEventSender.EventCallback {

            /**
             * Event made from the authorization response; it is dispatched only after the
             * permission reply arrives.
             */
            private final EventBase authEvent;

            /////////////////////////////////////////////////////////////////
            public PermissionV2Listener(EventBase evt) {
                authEvent = evt;
            }

            /////////////////////////////////////////////////////////////////
            @Override
            public void sendPermissionRequest(
                    Bpuid bpuid, CompositeId connection) {
                // A fresh correlation id is used and this listener is passed as the callback, so
                // onMessage receives the reply.
                PermissionRequestElement req =
                    new PermissionRequestElement();
                req.createSelection();
                req.getPermissionRequest().setBpuid(bpuid.toString());

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE,
                            "%1$s <-- V2 PermissionRequest: %2$s",
                            new Object[] {
                                request.connection,
                                MessageFormatter.formatMessage(req)});
                }

                permissionService.sendRequest(
                        this,
                        request.identity,
                        req,
                        new CorrelationID(),
                        null,
                        null,
                        (short) 1214,
                        14860L,
                        connection);
            }

            /////////////////////////////////////////////////////////////////
            @Override
            public void onMessage(
                    SessionPlatform.RequestStatus status,
                    ProtocolMessage response,
                    ByteBuffer buffer) {
                // A failure only skips applying entitlements; the event is still logged and may
                // still be dispatched below.
                boolean failure = false;

                lock.lock();
                try {
                    // A cancelled request, or an identity that is no longer authorized, drops the
                    // reply without any event.
                    if (request.cancelled) {
                        return;
                    }

                    if (!request.identity.isAuthorized()) {
                        logger.fine("Authorization is revoked, ignoring permission response");
                        return;
                    }

                    // Any status other than final or partial counts as a failure, but decoding is
                    // still attempted.
                    if (status != SessionPlatform.RequestStatus.FINAL_RESPONSE &&
                        status != SessionPlatform.RequestStatus.PARTIAL_RESPONSE) {
                        logger.log(Level.SEVERE,
                                "Permission request failed. Response type = %1$s",
                                status);
                        failure = true;
                    }

                    AuthorizationResponseChoice resp =
                        new AuthorizationResponseChoice();
                    BerInput input = new BerInput(buffer);
                    try {
                        SchemaEncodeHelper.encode(input, resp);
                    }
                    catch (IOException e) {
                        logger.log(Level.FINE,
                                "Failed to decode permission " + "response!", e);
                        failure = true;
                    }
                    if (!failure) {
                        if (logger.isLoggable(Level.FINER)) {
                            logger.log(Level.FINER,
                                    "%1$s --> V2 Permission Response: %2$s",
                                    new Object[] {
                                        request.connection,
                                        MessageFormatter.formatMessage(resp) });
                        }
                        // Selection 2 replaces all four entitlement lists, selection 0 only logs
                        // the result code, and selection 1 does nothing.
                        switch (resp.getSelectionId()) {
                        case 0:
                            logger.log(Level.WARNING,
                                    "Permission Response Result Code: %1$d",
                                    resp.getResultCode().getResult().toInt());
                            break;
                        case 1:
                            break;
                        case 2:
                            ServiceEidAttributes attrsV2 = resp
                                    .getPermissionResponse()
                                    .getPermission();
                            request.identity.setEntitlements(
                                    attrsV2.getConsumeServices(),
                                    attrsV2.getConsumeEids(),
                                    attrsV2.getPublishServices(),
                                    attrsV2.getPublishEids());
                            break;
                        default:
                            logger.log(Level.WARNING,
                                    "Wrong permission response! selection = %1$d",
                                    resp.getSelectionId());
                            break;
                        }
                    }
                    AsyncMessageLogger.logEvent(
                            request.service.getMessageLogger(), authEvent);

                    // For expanded token requests, only the sibling that answers when no other is
                    // still waiting dispatches. With siblings A and B both waiting, A's reply
                    // finds B waiting and only calls markSent. B's reply then finds no sibling
                    // waiting, marks both sent, and dispatches once with one lock hold dropped.
                    boolean canDispatch = registry.canSend(AuthVCHandler.this);
                    if (canDispatch) {
                        registry.markRelatedSent(AuthVCHandler.this);
                        lock.unlock();
                        try {
                            dispatchEvent(authEvent, request.listener);
                        }
                        finally {
                            lock.lock();
                        }
                    }

                    // markSent runs whether or not the event was dispatched, clearing waiting so
                    // siblings can dispatch and removing this handler from its connection's
                    // pending list.
                    registry.markSent(AuthVCHandler.this);
                }
                finally {
                    lock.unlock();
                }
            }
        };

        /**
         * Protocol V3 counterpart of PermissionV2Listener: the request names the user and the
         * application instead of a bpuid, and a reply of selection 0 carries a list of entitlement
         * sets, of which the first is applied.
         */
        private class PermissionV3Listener
            implements PermissionRequester, AbstractEventSender.EventCallback {

            private final EventBase authEvent;

            /////////////////////////////////////////////////////////////////
            public PermissionV3Listener(EventBase evt) {
                authEvent = evt;
            }

            /////////////////////////////////////////////////////////////////
            @Override
            public void sendPermissionRequest(
                    Bpuid bpuid, CompositeId connection) {
                PermissionRequestChoice req = new PermissionRequestChoice();
                req.createSelection();
                UserServiceInfo usi = req.getSelection();
                usi.setUserName(bpuid.getUserName());
                usi.setAppName(bpuid.getApplicationName());

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE,
                            "%1$s <-- V3 PermissionRequest: %2$s",
                            new Object[] {
                                request.connection,
                                MessageFormatter.formatMessage(req)});
                }

                permissionService.sendRequest(
                        this,
                        request.identity,
                        req,
                        new CorrelationID(),
                        null,
                        null,
                        (short) 1214,
                        14871L,
                        connection);
            }

            /////////////////////////////////////////////////////////////////
            @Override
            public void onMessage(
                    SessionPlatform.RequestStatus status,
                    ProtocolMessage response,
                    ByteBuffer buffer) {
                boolean failure = false;

                lock.lock();
                try {
                    if (request.cancelled) {
                        return;
                    }

                    if (!request.identity.isAuthorized()) {
                        logger.fine("Authorization is revoked, ignoring permission response");
                        return;
                    }

                    if (status != SessionPlatform.RequestStatus.FINAL_RESPONSE &&
                    	status != SessionPlatform.RequestStatus.PARTIAL_RESPONSE) {
                        logger.log(Level.SEVERE,
                                "Permission request failed. Response type = %1$s",
                                status);
                        failure = true;
                    }

                    ResponseChoice resp = new ResponseChoice();
                    BerInput input = new BerInput(buffer);
                    try {
                        SchemaEncodeHelper.encode(input, resp);
                    }
                    catch (IOException e) {
                        logger.log(Level.FINE,
                                "Failed to decode permission " +
                                        "response (IOE)!", e);
                        failure = true;
                    }
                    catch (RuntimeException e) {
                        logger.log(Level.FINE,
                                "Failed to decode permission " +
                                        "response (RTE)!", e);
                        failure = true;
                    }

                    if (!failure) {
                        if (logger.isLoggable(Level.FINER)) {
                            logger.log(Level.FINER,
                                    "%1$s --> V3 Permission Response: %2$s",
                                    new Object[]{
                                        request.connection,
                                        MessageFormatter.formatMessage(resp)});
                        }
                        // Selection 0 applies the first entitlement set, selection 2 logs the
                        // error information, and selection 1 does nothing.
                        switch (resp.getSelectionId()) {
                        case 0: // PermissionResponse
                            ArrayList<ServiceEntitlements> perms =
                                resp.getPermissionResponse().getPermissions();
                            request.identity.setEntitlements(
                                perms.get(0).getConsumeServices(),
                                perms.get(0).getConsumeEids(),
                                perms.get(0).getPublishServices(),
                                perms.get(0).getPublishEids());
                            break;
                        case 1:
                            break;
                        case 2: // ErrorInfo
                            logger.log(Level.WARNING,
                                    "Permission Response error information: %1$s",
                                    resp.getErrorInfo());
                            break;
                        default:
                            logger.log(Level.WARNING,
                                    "Wrong permission response! selection = %1$d",
                                    resp.getSelectionId());
                            break;
                        }
                    }

                    AsyncMessageLogger.logEvent(
                            request.service.getMessageLogger(), authEvent);

                    // Same single-dispatch rule for related requests as in PermissionV2Listener.
                    boolean canDispatch = registry.canSend(AuthVCHandler.this);
                    if (canDispatch) {
                        registry.markRelatedSent(AuthVCHandler.this);
                        lock.unlock();
                        try {
                            dispatchEvent(authEvent, request.listener);
                        }
                        finally {
                            lock.lock();
                        }
                    }

                    registry.markSent(AuthVCHandler.this);
                }
                finally {
                    lock.unlock();
                }
            }
        }

        /**
         * Handles any authorization operation other than id 99, possibly as one of several
         * requests expanded from a token. A reply with header flags 1228 is final and ends the
         * request. A reply with 1058 grants an option on the connection and is followed by a
         * permission request, whose reply dispatches the event.
         */
        private final AuthRequest request;

        /////////////////////////////////////////////////////////////////////
        public AuthVCHandler(AuthRequest req) {
            request = req;
        }

        /////////////////////////////////////////////////////////////////////
        @Override
        public void sendRequest() {
            logger.fine("Sending VC authorization protocol request");

            // Marking the request as waiting before the send stops related requests from
            // dispatching until this one's permission reply is handled.
            lock.lock();
            try {
                registry.markWaiting(request);
            }
            finally {
                lock.unlock();
            }

            for (ByteBuffer buf : request.requestBuffers) {
                buf.rewind();
            }

            request.sendHandle = channel.sendRequest(
                    request.requestMessage,
                    request.requestBuffers,
                    null,
                    this,
                    true,
                    request.connection);
        }

        /////////////////////////////////////////////////////////////////////
        @Override
        public boolean onResponse(
                SessionPlatform.RequestStatus requestStatus,
                ProtocolMessage message,
                ByteBuffer buffer,
                AbstractEventSender.MessageId messageId) {
            logger.log(Level.FINE,
                    "%1$s --> response Auth VC result: %2$s correlationid: %3$s",
                    new Object[]{
                        request.connection,
                        requestStatus,
                        request.correlationId.toString()});

            lock.lock();
            try {
                if (request.cancelled) {
                    return true;
                }

                // IO_ERROR passes this check after the request is released, and the status test
                // below then returns without an event.
                if (!isValidResponse(requestStatus, message, request)) {
                    finishRequest(this);
                    return true;
                }

                if (requestStatus != SessionPlatform.RequestStatus.FINAL_RESPONSE &&
                	requestStatus != SessionPlatform.RequestStatus.PARTIAL_RESPONSE) {
                	return true;
                }

                // Only header flags 1228 and 1058 are handled; other messages are logged and
                // ignored, and the request stays open.
                if (message.getHeaderFlags() != 1228 &&
                    message.getHeaderFlags() != 1058) {
                    logger.log(Level.INFO,
                            "Wrong message type (%1$d) for authorization response for V3",
                            message.getHeaderFlags());
                    return true;
                }

                // 1228 always gives RESPONSE, while 1058 gives PARTIAL_RESPONSE unless
                // finalResponses is set.
                Event.EventType eventType = null;
                if (message.getHeaderFlags() == 1228) {
                    eventType = Event.EventType.RESPONSE;
                }
                else {
                    if (finalResponses) {
                        eventType = Event.EventType.RESPONSE;
                    }
                    else {
                        eventType = Event.EventType.PARTIAL_RESPONSE;
                    }
                }

                // The event carries the caller's original id even for expanded child requests, and
                // the whole response buffer as its payload.
                CorrelationID userCorrelationId =
                    unwrapCorrelationId(request.correlationId);
                EventBase evt = EventFactory.createMessageEvent(
                        eventType,
                        userCorrelationId,
                        request.service,
                        buffer,
                        request.operation);

                assert request.identity != null;

                if (message.getHeaderFlags() == 1228) {
                    if (request.identity.isAuthorized() && request.sent) {
                    }

                    // A 1228 reply is delivered at once, whatever canSend would say, with one lock
                    // hold dropped; finishRequest then removes the request and completes any
                    // siblings.
                    lock.unlock();
                    try {
                        AsyncMessageLogger.logEvent(
                                request.service.getMessageLogger(), evt);
                        dispatchEvent(evt, request.listener);
                    }
                    finally {
                        lock.lock();
                    }

                    finishRequest(this);
                }
                else {
                    assert (message.getHeaderFlags() == 1058);

                    // For 1058 the message is stored as the identity's option for this connection
                    // before permission is asked.
                    request.identity.addOption(request.connection, message);

                    PermissionRequester prl = null;
                    // The channel's protocol mode picks the listener, and the held event is
                    // dispatched from that listener's onMessage.
                    if (channel.getProtocolMode() ==
                            SessionPlatform.ProtocolMode.PROTOCOL_V2) {
                        prl = new PermissionV2Listener(evt);
                    }
                    else if (channel.getProtocolMode() ==
                            SessionPlatform.ProtocolMode.PROTOCOL_V3) {
                        prl = new PermissionV3Listener(evt);
                    }
                    assert (prl != null);

                    // The permission request uses the identity's seat info and goes to the same
                    // connection that carried the authorization.
                    prl.sendPermissionRequest(
                            request.identity.getSeatInfo(),
                            request.connection);
                }
            }
            finally {
                lock.unlock();
            }

            return true;
        }

        /////////////////////////////////////////////////////////////////////
        @Override
        public void onConnected(CompositeId conn) {
            // Unlike AuthV2Handler, this handler sends no node status message when a VC request
            // leaves its connection.
            try {
                channel.cancelRequest(request.sendHandle);
            }
            catch (IOException ex) {}
        }

        /////////////////////////////////////////////////////////////////////
        @Override
        public AuthRequest getRequest() {
            return request;
        }
    };

    /////////////////////////////////////////////////////////////////////////
    public static CorrelationID unwrapCorrelationId(CorrelationID corrId) {
        // Returns the parent id held by a ChildCorrelation, and the id itself for non-object ids
        // or ids holding other objects.
        return !corrId.isObject() ? corrId :
            ((corrId.object() instanceof ChildCorrelation) ?
                ((ChildCorrelation) corrId.object()).correlationId : corrId);
    }

    /////////////////////////////////////////////////////////////////////////
    private class ChildCorrelation {
        /**
         * Pairs a caller's correlation id with an index, giving each expanded token request its
         * own registry key. equals and hashCode compare both fields, which cancelAuthorization
         * uses to look up the first child by building a new instance with index 0.
         */
        public CorrelationID correlationId;
        private int index;

        /////////////////////////////////////////////////////////////////////
        public ChildCorrelation(CorrelationID correlationId, int index) {
            this.correlationId = correlationId;
            this.index = index;
        }

        /////////////////////////////////////////////////////////////////////
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            else if (obj instanceof ChildCorrelation) {
                ChildCorrelation other = (ChildCorrelation) obj;
                return index == other.index
                        && correlationId.equals(other.correlationId);
            }
            else {
                return false;
            }
        }

        /////////////////////////////////////////////////////////////////////
        @Override
        public int hashCode() {
            return correlationId.hashCode() + index;
        }
    }

    /////////////////////////////////////////////////////////////////////////
    private class AuthRegistry {

        /**
         * Per-connection list of the requests assigned when the connection came up that are still
         * unanswered, plus the callback that runs when that list empties.
         */
        public class ConnectionEntry {
            /////////////////////////////////////////////////////////////////
            public final List<AuthHandler> requests;
            public final FailOverCallback callback;

            /////////////////////////////////////////////////////////////////
            public ConnectionEntry(FailOverCallback callback) {
                this.callback = callback;
                requests = new ArrayList<>();
            }

            /////////////////////////////////////////////////////////////////
            public boolean removeRequest(AuthHandler request) {
                // Only removing the last pending request runs the failover callback, with one lock
                // hold dropped; removing a handler that is not in the list changes nothing.
                boolean result = requests.remove(request);

                if (result && requests.isEmpty()) {
                    lock.unlock();
                    try {
                        callback.onFailOver();
                    }
                    finally {
                        lock.lock();
                    }
                }

                return result;
            }
        }

        /**
         * Per-identity placement: each connection holds at most one of the identity's requests,
         * and the rest wait in unassigned, where released requests are put at the front.
         */
        public class IdentityEntry {
            public final List<AuthHandler> unassigned;
            public final Map<CompositeId, AuthHandler> byConnection;

            /////////////////////////////////////////////////////////////////
            public IdentityEntry() {
                unassigned = new LinkedList<>();
                byConnection = new HashMap<>();
            }
        }

        /**
         * Every registered handler keyed by its correlation id, including the child ids of
         * expanded requests.
         */
        private final Map<CorrelationID, AuthHandler> byCorrelationId;
        /**
         * Identity lookup by user handle id for authorization updates; the entry is removed with
         * the identity's last request.
         */
        private final Map<Integer, RequestContext> identitiesById;
        /**
         * Insertion-ordered, so addRequest tries connections in the order they came up.
         */
        private final Map<CompositeId, ConnectionEntry> connectionEntries;
        private final Map<RequestContext, IdentityEntry> identityEntries;
        /**
         * Maps each expanded handler to the shared list of all its siblings.
         */
        private final Map<AuthHandler, List<AuthHandler>> relatedRequests;

        /////////////////////////////////////////////////////////////////////
        public AuthRegistry() {
            byCorrelationId = new HashMap<>();
            identitiesById = new HashMap<>();
            connectionEntries = new LinkedHashMap<>();
            identityEntries = new HashMap<>();
            relatedRequests = new HashMap<>();
        }

        /////////////////////////////////////////////////////////////////////
        public void registerRelated(List<AuthHandler> related) {
            // Each sibling is mapped to the same list object and then placed like any single
            // request.
            for (AuthHandler handler : related) {
                relatedRequests.put(handler, related);
                addRequest(handler);
            }
        }

        /////////////////////////////////////////////////////////////////////
        public List<AuthHandler> getRelated(AuthHandler request) {
            // Null for requests that were not expanded.
            return relatedRequests.get(request);
        }

        /////////////////////////////////////////////////////////////////////
        public void addRequest(AuthHandler handler) {
            // Binds the request to the first connection on which its identity has no request yet;
            // with connections c1 and c2 and the identity already on c1, it goes to c2. If every
            // connection is taken, the request goes to the front of unassigned to wait for
            // addConnection. It is not added to the connection's pending list, so it never
            // triggers that connection's failover callback.
            AuthRequest request = handler.getRequest();
            byCorrelationId.put(request.correlationId, handler);
            identitiesById.put(request.identity.getUserHandleId(), request.identity);

            IdentityEntry entry = identityEntries.get(request.identity);
            if (entry == null) {
                entry = new IdentityEntry();
                identityEntries.put(request.identity, entry);
            }

            for (
                Iterator<CompositeId> i = connectionEntries.keySet().iterator();
                i.hasNext();) {
                CompositeId conn = i.next();
                if (entry.byConnection.get(conn) == null) {
                    entry.byConnection.put(conn, handler);
                    request.connection = conn;
                    return;
                }
            }

            entry.unassigned.add(0, handler);
        }

        /////////////////////////////////////////////////////////////////////
        public CompositeId removeRequest(AuthRequest request) {
            // Unregisters the request everywhere and returns the connection it was bound to, or
            // null if it was unassigned or unknown.
            AuthHandler handler = byCorrelationId.remove(request.correlationId);
            if (handler == null) {
                assert (false);
                return null;
            }

            // Only this handler's link to its sibling list is dropped, so callers that need the
            // siblings must read them first.
            relatedRequests.remove(handler);

            IdentityEntry entry = identityEntries.get(request.identity);
            if (entry == null) {
                assert (false);
                return null;
            }

            CompositeId conn = request.connection;
            request.connection = null;
            if (conn != null) {
                // Leaving the connection's pending list may run that connection's failover
                // callback.
                ConnectionEntry connEntry = connectionEntries.get(conn);
                connEntry.removeRequest(handler);

                AuthHandler removed = entry.byConnection.remove(conn);
                assert (removed.getRequest() == request);
            }
            else {
                boolean unassignedRemoved = entry.unassigned.remove(handler);
                assert (unassignedRemoved);
            }

            // The identity's entry and its id lookup are dropped together with its last request.
            if (entry.unassigned.isEmpty() && entry.byConnection.isEmpty()) {
                identityEntries.remove(request.identity);
                identitiesById.remove(request.identity.getUserHandleId());
            }

            return conn;
        }

        /////////////////////////////////////////////////////////////////////
        public List<AuthHandler> addConnection(
                CompositeId conn, FailOverCallback callback) {
            // Gives the new connection at most one request per identity, taken from the front of
            // each unassigned list. Those requests become the connection's pending list, which is
            // returned for sending; an empty result means there is nothing to authorize there.
            ConnectionEntry connEntry = new ConnectionEntry(callback);
            connectionEntries.put(conn, connEntry);

            for (IdentityEntry entry : identityEntries.values()) {
                if (entry.unassigned.isEmpty()) {
                    continue;
                }

                AuthHandler handler = entry.unassigned.remove(0);
                entry.byConnection.put(conn, handler);

                handler.getRequest().connection = conn;

                connEntry.requests.add(handler);
            }

            return connEntry.requests;
        }

        /////////////////////////////////////////////////////////////////////
        public void removeConnection(CompositeId conn) {
            // Each identity's request on the lost connection has its send cancelled through
            // onConnected, goes back to the front of unassigned and is reset to unbound and not
            // waiting, ready for the next connection.
            connectionEntries.remove(conn);

            for (IdentityEntry entry : identityEntries.values()) {
                AuthHandler handler = entry.byConnection.remove(conn);
                if (handler != null) {
                    handler.onConnected(conn);

                    entry.unassigned.add(0, handler);

                    handler.getRequest().waiting = false;
                    handler.getRequest().connection = null;
                }
            }
        }

        /////////////////////////////////////////////////////////////////////
        public void releaseRequest(AuthRequest request) {
            // Used after IO_ERROR: the request goes back to the front of its identity's unassigned
            // list, so a later connection sends it again; a request that is not bound is left as
            // it is.
            IdentityEntry entry = identityEntries.get(request.identity);
            if (entry == null) {
                return;
            }

            AuthHandler handler = entry.byConnection.remove(request.connection);
            if (handler != null) {
                assert (handler.getRequest() == request);
                entry.unassigned.add(0, handler);

                request.waiting = false;
                request.connection = null;
            }
        }

        /////////////////////////////////////////////////////////////////////
        public void markWaiting(AuthRequest request) {
            request.waiting = true;
        }

        /////////////////////////////////////////////////////////////////////
        public boolean canSend(AuthHandler handler) {
            // Refuses while any sibling of an expanded request is still waiting. Otherwise, a
            // handler that is not in its connection's pending list may send, and one that is in
            // the list may send only if it has not delivered before; the pending case is a request
            // sent again after failover.
            List<AuthHandler> related = relatedRequests.get(handler);
            if (related != null) {
                for (AuthHandler other : related) {
                    if (other == handler) {
                        continue;
                    }

                    if (other.getRequest().waiting) {
                        return false;
                    }
                }
            }

            CompositeId conn = handler.getRequest().connection;
            if (!connectionEntries.get(conn).requests.contains(handler)) {
                return true;
            }

            if (handler.getRequest().sent) {
                return false;
            }

            return true;
        }

        /////////////////////////////////////////////////////////////////////
        public void markSent(AuthHandler handler) {
            // Removes the handler from its connection's pending list, which may run the failover
            // callback, and marks the request as delivered.
            AuthRequest request = handler.getRequest();
            ConnectionEntry entry = connectionEntries.get(request.connection);
            entry.removeRequest(handler);

            request.sent = true;
            request.waiting = false;
        }

        /////////////////////////////////////////////////////////////////////
        public void markRelatedSent(AuthHandler handler) {
            // Marks every sibling, this one included, as delivered, and leaves the waiting flags
            // for markSent to clear.
            List<AuthHandler> related = getRelated(handler);
            if (related != null) {
                for (AuthHandler other : related) {
                    AuthRequest otherReq = other.getRequest();
                    otherReq.sent = true;
                }
            }
        }

        /////////////////////////////////////////////////////////////////////
        public AuthRequest findRequest(int identityId, CompositeId connection) {
            // Returns the identity's request bound to this connection, or null if the id, the
            // identity entry or the binding is unknown.
            RequestContext identity = identitiesById.get(identityId);
            if (identity == null) {
                return null;
            }

            IdentityEntry entry = identityEntries.get(identity);
            if (entry == null) {
                return null;
            }

            AuthHandler handler = entry.byConnection.get(connection);

            return handler == null ? null : handler.getRequest();
        }

        /////////////////////////////////////////////////////////////////////
        public AuthHandler findByCorrelationId(CorrelationID correlationId) {
            return byCorrelationId.get(correlationId);
        }

        /////////////////////////////////////////////////////////////////////
        public boolean isConnectionIdle(CompositeId conn) {
            // An unknown connection counts as idle.
            ConnectionEntry entry = connectionEntries.get(conn);
            return entry == null || entry.requests.size() == 0;
        }
    };

    /////////////////////////////////////////////////////////////////////////
    public AuthorizationManager(
            SessionPlatform channel,
            IdentityStore identityFactory,
            AbstractEventSender permissionService,
            TokenGenerator tokenResolver,
            MessageListener eventDispatcher,
            boolean useFinalResponses,
            int instanceId) {
        // Each manager logs under a name suffixed with instanceId.
        logger = LoggerFactory.getLogger("blpapi.Session.AuthorizationManager." + instanceId);
        this.channel = channel;
        this.permissionService = permissionService;
        this.tokenResolver = tokenResolver;
        this.eventDispatcher = eventDispatcher;
        this.identityFactory = identityFactory;

        registry = new AuthRegistry();
        finalResponses = useFinalResponses;

        lock = new ReentrantLock();
    }

    /////////////////////////////////////////////////////////////////////////
    public void requestAuthorization(
            RequestImpl request,
            RequestContext identity,
            CorrelationID corrId,
            EventQueue listener,
            CorrelationCallback resultCallback) throws IllegalArgumentException {
        assert (request != null);
        RequestMessage service = (RequestMessage) request.service();
        assert (service != null);
        assert (corrId != null);
        assert (resultCallback != null);

        logger.log(Level.FINE, "Sending authorization request to: %1$s", service.name());

        // Validation, registration and the first send all happen under the lock, and each
        // rejection runs resultCallback with corrId before throwing IllegalArgumentException.
        lock.lock();
        try {
            OperationImpl operation = request.getOperation();
            if (operation == null) {
                resultCallback.onCorrelation(corrId);

                throw new IllegalArgumentException("Attempt to send an invalid request");
            }

            // Only operations whose isDeprecated() reports true are accepted here.
            if (!operation.isDeprecated()) {
                assert (operation.isDeprecated());

                resultCallback.onCorrelation(corrId);

                throw new IllegalArgumentException(String.format(
                        "Attempt to send authorization request for non authorization operation '%1$s' on service '%2$s'",
                        operation.name(),
                        service.name()));
            }

            // The identity must be non-null and still current in identityFactory.
            if (identity == null || !identityFactory.isCurrent(identity)) {
                assert (identity != null);

                resultCallback.onCorrelation(corrId);

                throw new IllegalArgumentException("Attempt to send authorization request with an invalid Identity");
            }

            // Encoding happens here, so an encode failure escapes as ImplRuntimeException after
            // the checks above.
            AuthRequest authRequest = new AuthRequest(
                    request, identity, corrId, listener, resultCallback);

            // Operation id 99 selects the V2 handler; every other id takes the VC path and sets
            // the identity to suppress data.
            boolean isVCRequest = operation.getOperationId().intValue() != 99L;
            identity.setSuppressData(isVCRequest);

            List<AuthHandler> handlers = new ArrayList<>();

            if (isVCRequest) {
                // When the token expands, each resolved request gets a child id (parent, 0),
                // (parent, 1) and so on, and the siblings are registered together so that one
                // event is delivered for the group.
                List<RequestImpl> expandedRequests = expandTokenRequests(request);
                if (expandedRequests != null) {
                    int i = 0;
                    for (RequestImpl expandedRequest : expandedRequests) {
                        AuthRequest expandedAuthRequest = new AuthRequest(
                                expandedRequest,
                                identity,
                                new CorrelationID(new ChildCorrelation(corrId, i++)),
                                listener,
                                resultCallback);
                        handlers.add(new AuthVCHandler(expandedAuthRequest));
                    }

                    registry.registerRelated(handlers);
                }
                else {
                    // A VC request that does not expand is registered as a single handler under
                    // the caller's own id.
                    AuthVCHandler handler = new AuthVCHandler(authRequest);
                    registry.addRequest(handler);
                    handlers.add(handler);
                }
            }
            else {
                AuthV2Handler handler = new AuthV2Handler(authRequest);
                registry.addRequest(handler);
                handlers.add(handler);
            }

            // Requests without a connection stay in the registry and are sent later by
            // onConnectionUp.
            for (AuthHandler handler : handlers) {
                if (handler.getRequest().connection == null) {
                    logger.fine("No connection is available for this authorization request. It may be because there are no connections or all connections are authorized for this identity.");
                    continue;
                }
                logger.log(Level.FINE,
                           "%1$s <-- request %2$s correlationid: %3$s",
                           new Object[]{handler.getRequest().connection, handler.getRequest().request.getRootElement(), corrId} );
                handler.sendRequest();
                // Each send is logged with the handler's own id, which is a child id for expanded
                // requests.
                AsyncMessageLogger.logCorrelation(
                        service.getMessageLogger(), handler.getRequest().correlationId, "send authorization request");
            }
        }
        finally {
            lock.unlock();
        }
    }

    /////////////////////////////////////////////////////////////////////////
    private List<RequestImpl> expandTokenRequests(RequestImpl request) {
        // Returns null, meaning no expansion, unless the operation id is 65794, the request has a
        // token element and the resolver returns a list. The original request stays first with its
        // own token, and one copy is made for each further name: [a, b, c] yields the original
        // plus copies carrying b and c, and an empty list yields only the original.
        if (request.getOperation().getOperationId().intValue() != 65794L) {
            return null;
        }

        if (!request.asElement().hasElement(TOKEN, true)) {
            return null;
        }

        String tokenName = request.asElement().getElementAsString(TOKEN);
        List<String> expandedNames = tokenResolver.getTokens(tokenName);

        if (expandedNames == null) {
            return null;
        }

        List<RequestImpl> result = new ArrayList<>(expandedNames.size());
        result.add(request);

        for (int i = 1; i < expandedNames.size(); ++i) {
            RequestImpl expandedRequest = new RequestImpl(
                    request.service(), request.getOperation());
            expandedRequest.set(TOKEN, expandedNames.get(i));
            result.add(expandedRequest);
        }

        return result;
    }

    /////////////////////////////////////////////////////////////////////////
    public void cancelAuthorization(CorrelationID corrId) {
        lock.lock();
        try {
            // The caller's id is looked up directly and then as child 0 of an expanded group, and
            // the whole group is cancelled when siblings exist.
            AuthHandler handler = registry.findByCorrelationId(corrId);
            if (handler == null) {
                handler = registry.findByCorrelationId(
                        new CorrelationID(new ChildCorrelation(corrId, 0)));
                if (handler == null) {
                    return;
                }
            }

            List<AuthHandler> related = registry.getRelated(handler);
            if (related != null) {
                for (AuthHandler other : related) {
                    completeAuthorization(other.getRequest(), other);
                }
            }
            else {
                completeAuthorization(handler.getRequest(), handler);
            }
        }
        finally {
            lock.unlock();
        }
    }

    /////////////////////////////////////////////////////////////////////////
    public void onConnectionUp(CompositeId conn, FailOverCallback callback) {
        logger.log(Level.INFO, "AuthorizationManager connectionUp (%1$s)", conn);

        lock.lock();
        try {
            // Requests waiting in unassigned lists are bound to the new connection and sent. With
            // none, the failover callback runs at once; otherwise it runs when the last of them
            // leaves the pending list.
            List<AuthHandler> available = registry.addConnection(conn, callback);
            if (available.isEmpty()) {
                logger.info(
                        "Nothing to authorize. No pre-loaded authorization requests.");
                callback.onFailOver();
                return;
            }
            for (AuthHandler handler : available) {
                logger.log(Level.FINE, "%1$s  --> request on connection up. CorrelationId: %2$s",
                        new Object[]{conn, handler.getRequest().correlationId});
                handler.sendRequest();
            }
        }
        finally {
            lock.unlock();
        }
    }

    /////////////////////////////////////////////////////////////////////////
    public void onConnectionDown(CompositeId conn) {
        logger.log(Level.INFO, "AuthorizationManager connectionDown (%1$s)", conn);

        lock.lock();
        try {
            // Requests on the lost connection return to unassigned and are sent again by a later
            // onConnectionUp.
            registry.removeConnection(conn);
        }
        finally {
            lock.unlock();
        }
    }

    /////////////////////////////////////////////////////////////////////////
    public boolean hasNoPendingRequests(CompositeId conn) {
        lock.lock();
        try {
            // True when the connection is unknown, or when every request bound to it at connection
            // up has been answered or removed.
            return registry.isConnectionIdle(conn);
        }
        finally {
            lock.unlock();
        }
    }

    /////////////////////////////////////////////////////////////////////////
    private void completeAuthorization(AuthRequest request, AuthHandler handler) {
        lock.lock();
        try {
            // An unassigned or unknown request only leaves the registry. A bound one also has its
            // send cancelled and either its identity cleared (V2) or its option on that connection
            // removed (VC), and it is flagged cancelled so late replies are ignored. No callback
            // or event is produced.
            CompositeId conn = registry.removeRequest(request);
            if (conn == null) {
                return;
            }

            handler.onConnected(conn);

            if (handler instanceof AuthV2Handler) {
                request.identity.clear();
            }
            else {
                request.identity.removeAuthOption(conn);
            }

            request.cancelled = true;
        }
        finally {
            lock.unlock();
        }
    }

    /////////////////////////////////////////////////////////////////////////
    private boolean isValidResponse(
            SessionPlatform.RequestStatus status,
            ProtocolMessage response,
            AuthRequest request) {
        // Replies for a request that is no longer registered are rejected.
        if (registry.findByCorrelationId(request.correlationId) == null) {
            logger.fine("Response on non-existing authorization");
            return false;
        }

        // IO_ERROR drops the identity's option on that connection and returns the request to
        // unassigned; returning true lets callers stop without finishing it.
        if (status == SessionPlatform.RequestStatus.IO_ERROR) {
            logger.fine("Authorization failed with IO_ERROR, put it back in available list.");
            if (request.connection != null) {
                request.identity.removeOption(request.connection);
            }
            registry.releaseRequest(request);
            return true;
        }

        // FAILED sends failure code 1000 with one lock hold dropped and returns false, so the
        // caller finishes the request.
        if (status == SessionPlatform.RequestStatus.FAILED) {
            logger.fine("Authorization failed (mostly due to backend timeout)");
            lock.unlock();
            try {
                sendFailure(
                        request,
                        1000,
                        "Fail to send authorization request",
                        "UNCLASSIFIED",
                        null);
            }
            finally {
                lock.lock();
            }
            return false;
        }

        // V2 requests, whose identity does not suppress data, accept only header flags 1228; VC
        // requests skip this check and test the flags themselves.
        if (!request.identity.isSuppressData() &&
            response.getHeaderFlags() != 1228) {
            this.logger.log(Level.SEVERE, 
                    "Wrong message type (%1$d) for authorization response",
                    response.getHeaderFlags());
            return false;
        }

        return true;
    }

    /////////////////////////////////////////////////////////////////////////
    private void finishRequest(AuthHandler handler) {
        // Siblings are read before removeRequest, which drops this handler's link to them.
        List<AuthHandler> toFinish = registry.getRelated(handler);
        AuthRequest request = handler.getRequest();

        CompositeId conn = registry.removeRequest(request);

        // V2 clears the whole identity, while VC removes only the option on the connection it
        // held, if any.
        if (handler instanceof AuthV2Handler) {
            request.identity.clear();
        }
        else if (conn != null) {
            request.identity.removeAuthOption(conn);
        }

        // The caller's callback runs with one lock hold dropped, and then any siblings are
        // cancelled through completeAuthorization.
        request.invokeCallback(true);

        if (toFinish != null) {
            for (AuthHandler other : toFinish) {
                if (other != handler) {
                    completeAuthorization(other.getRequest(), other);
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////
    private void dispatchEvent(EventBase evt, EventQueue listener) {
        // A request without its own queue falls back to the session dispatcher.
        if (listener != null) {
            listener.dispatch(evt);
        }
        else {
            eventDispatcher.dispatch(evt);
        }
    }

    /////////////////////////////////////////////////////////////////////////
    private void sendFailure(AuthRequest request, int errorCode, String source, String eventTypeSt, String message) {
        // Builds a RequestFailure status event from the admin schema with the given code, category
        // and text, tagged with the request's own correlation id (a child id for expanded
        // requests), and dispatches it like any other event for that request.
        EventBase evt = AdminEventsUtil.createRequestStatusEvent(
                getEventFactory(),
                REQUEST_FAILURE,
                "AuthorizationManager",
                errorCode,
                eventTypeSt,
                source,
                message,
                request.correlationId,
                null);

        assert (evt != null);

        dispatchEvent(evt, request.listener);
    }

    /////////////////////////////////////////////////////////////////////////
    private static SchemaDefinitions getEventFactory() {
        return AdminEventsUtil.getAdminSchema().getSession();
    }

    /////////////////////////////////////////////////////////////////////////
    public void onAuthorizationUpdate(
            ProtocolMessage msg,
            ByteBuffer buffer,
            CompositeId conn) {
        logger.log(Level.FINE, 
                "Received V2 Authorization update for requestId: %1$d", 
                 msg.getEncodedValue());

        if (msg.getType() != EncodingType.MULTIPART) {
            logger.warning("Bad encoding for authorization update");
            return;
        }

        AuthUpdate authUpdate = new AuthUpdate();
        // Decoding happens before the lock is taken, and the returned user data may be null.
        ByteBuffer userData = extractUpdateData(buffer, (int)msg.getTimestamp(), authUpdate);

        lock.lock();
        try {
            AuthRequest request;
            // The destination address yields the identity id in the upper 32 bits and the auth id
            // in the lower; any negative result is an extraction error code.
            long id = extractIds(msg);
            if (id < 0) {
                logger.severe("Error in getting identity and authId");
                return;
            }
            int identityId = getIdentityId(id);
            int authId = getAuthId(id);
            RequestContext identity = identityFactory.getContext(identityId);

            if (identity == null) {
                logger.log(Level.WARNING,
                        "Failed to find identity or auth info for identity: %1$d authId: %2$d",
                        new Object[]{identityId, authId});
                return;
            }

            // Updates for identities that are not authorized are ignored.
            if (!identity.isAuthorized()) {
                return;
            }

            // The update must match the identity's request bound to this connection.
            request = registry.findRequest(identityId, conn);
            if (request == null) {
                logger.log(Level.WARNING,
                        "Failed to find identity or auth info for identity: %1$d ctx: %2$s",
                        new Object[]{identityId, conn});
                return;
            }
            PermissionStatus permStatus = authUpdate.getAuthUpdateInfo();
            switch (permStatus.getSelectionId()) {
            // Selection 0 is a revocation: the identity is cleared, the request unregistered and
            // the caller's callback run with one lock hold dropped.
            case 0:
                ErrorInfoAttributes errorInfo = permStatus.getRevoked();
                if (errorInfo != null) {
                    logger.log(Level.INFO,
                            "Authorization revoked code: %1$d bpuid: %2$d",
                            new Object[]{errorInfo.getReasonCode(), errorInfo.getBpuid()});
                }

                identity.clear();
                registry.removeRequest(request);
                request.invokeCallback(true);
                break;
            case 1:
                EidAttributes entitlements = permStatus.getPermissionChanged();
                if (entitlements != null) {
                    // removeAll replaces the consumer entitlements, otherwise updateEntitlements
                    // is applied; publish lists are passed as null in both cases.
                    if (entitlements.removeAll()) {
                        identity.setEntitlements(entitlements.getConsumeSvcs(), entitlements.getConsumeEids(), null, null);
                    }
                    else {
                        identity.updateEntitlements(entitlements.getConsumeSvcs(), entitlements.getConsumeEids(), null, null);
                    }
                }
                else {
                    logger.warning("Bad privilege update received");
                }
                break;
            // Unknown selections return before any event is built.
            default:
                logger.warning("Unhandled authorization update");
                return;
            }

            // The status event always goes to the session dispatcher rather than the request's
            // queue, and carries the update's error code.
            if (userData != null) {
                EventBase event = EventFactory.createIndexedMessageEvent(
                        Event.EventType.AUTHORIZATION_STATUS,
                        request.correlationId,
                        request.service,
                        userData,
                        authUpdate.getErrorCode());
                eventDispatcher.dispatch(event);
            }
            else {
                logger.fine("Authorization update with no user update data");
            }
        }
        finally {
            lock.unlock();
        }
    }

    /////////////////////////////////////////////////////////////////////////
    private ByteBuffer extractUpdateData(
            ByteBuffer buffer, int size, AuthUpdate authUpdate) {
        // Part 1 is decoded into authUpdate and part 3 is returned as user data; a decode failure
        // is only logged, and the caller still reads authUpdate.
        BerInput input = new BerInput(buffer);
        RecordIterator it = new RecordIterator(input, size);

        boolean success = false;
        ByteBuffer userData = null;

        for (; it.isValid(); it.next()) {
            if (it.getType() == 1) {
                try {
                    ByteBuffer payload = it.getPayload();
                    SchemaEncodeHelper.encode(new BerInput(payload), authUpdate);
                    success = true;
                }
                catch (IOException e) {
                    logger.log(Level.WARNING, 
                            "Failed to decode authorization update", e);
                }
            }
            else if (it.getType() == 3) {
                userData = it.getPayload();
            }
        }

        if (!success) {
            logger.warning("Invalid authorization update");
        }

        return userData;
    }

    /////////////////////////////////////////////////////////////////////////
    private long extractIds(ProtocolMessage msg) {
        // Reads the last record of the address option of type 6. The negatives -1 to -4 tell which
        // step failed, and callers test only for a negative value; a record value of 7 << 32 | 2
        // yields identity 7 and auth 2.
        BinaryElement addrV2 = msg.findByType(6);
        if (addrV2 == null) {
            logger.warning("Failed to find destination address option");
            return -1;
        }

        RecordMessage address = null;
        try {
            address = new RecordMessage(addrV2);
        }
        catch (IOException e) {
            logger.warning("Failed to stream in dest address");
            return -2;
        }

        RecordMessage.Record lastEndpoint = address.removeLastRecord();
        if (lastEndpoint == null) {
            logger.warning("Failed to get application address");
            return -3;
        }
        long value = lastEndpoint.getValue();
        if (value < 0) {
            logger.warning("Bad identity and authorization ids");
            return -4;
        }
        return value;
    }
};
