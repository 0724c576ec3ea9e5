package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Client side communication interface to ServiceManager speaking v2 protocol.
 */
public class ServiceManagerCommV2 implements RequestSender {

    /**
     * logger
     */
    private Logger logger;

    SessionPlatform channel;

    public ServiceManagerCommV2(SessionPlatform chan,
                                int index)
    {
        // The index is part of the logger name, so several instances log under separate names.
        logger = LoggerFactory.getLogger(
            "blpapi.Session.ServiceManagerCommV2." + index);

        channel = chan;
    }

    /**
     * Returns -1 if encoding fails and 0 once the message is handed to the channel. Success or
     * failure of the registration itself arrives later through the callback.
     */
    public int registerSubscriptionService(final RequestMessage service,
            final RequestContext context, final RequestOptions options,
            final ResponseCallback callback, CompositeId id)
    {
        getLogger().log(Level.FINEST, "In registerSubscriptionService");
        ServiceAttributes request = new ServiceAttributes();
        request.setServiceCode(service.getServiceId());
        request.setPriority(options.getPriority());
        request.setGroup(options.getGroupId());
        if (getLogger().isLoggable(Level.FINER)) {
            getLogger().finer(" <-- RegisterServiceRequest = " +
                              MessageFormatter.formatMessage(request));
        }

        // Group and priority are read from options again when the response arrives, not taken from
        // the request built above.
        SessionPlatform.ResponseHandler respCb = new SessionPlatform.ResponseHandler() {
            public boolean onResponse(
                 SessionPlatform.RequestStatus status,
                 ProtocolMessage response,
                 ByteBuffer responseDataBuffer,
                 AbstractEventSender.MessageId resHandle)
            {
                handleRegisterSubscriptionResponse(status, response,
                        responseDataBuffer,
                        options.getGroupId(), options.getPriority(),
                        service, context, callback);
                return true;
            }
        };

        // The inner method encodes the request, so encoding errors are caught there
        return sendRequest(context, request,
                (short) 1262,
                service.getServiceId().intValue(),
                respCb);
    }

    /**
     * The header carries service id 0. The service code travels only in the encoded body.
     */
    public int sendRequestById(
            int serviceCode,
            final RequestContext context,
            final ResponseCallback callback, CompositeId id)
    {
        getLogger().log(Level.FINEST, "In registerResolveService");

        ServiceCodeElement request = new ServiceCodeElement();
        request.setServiceCode(serviceCode);
        if (getLogger().isLoggable(Level.FINER)) {
            getLogger().finer(" <-- RegisterPreSubscriptionServiceRequest = " +
                                  MessageFormatter.formatMessage(request));
        }

        SessionPlatform.ResponseHandler respCb = new SessionPlatform.ResponseHandler() {
            public boolean onResponse(
                SessionPlatform.RequestStatus status,
                ProtocolMessage response,
                ByteBuffer responseDataBuffer,
                AbstractEventSender.MessageId resHandle)
            {
                handleRegisterPreSubscriptionResponse(status, response,
                        responseDataBuffer, callback);
                return true;
            }
        };

        // The inner method encodes the request, so encoding errors are caught there
        return sendRequest(context, request,
                (short) 1271, 0L, respCb);
    }

    /**
     * Every request is routed to subscription registration. A request with no event definitions
     * only logs a warning and is still sent.
     */
    public int sendRequest(
            RequestMessage request,
            RequestContext context,
            RequestOptions options,
            RequestSender.ResponseCallback callback, CompositeId id)
    {
        if (request.numEventDefinitions() == 0) {
            logger.warning(
             "Non-subscription service can not be registered on V2 platform");
        }
        return registerSubscriptionService(request, context, options, callback, id);
    }

    /**
     * Encoding runs first, so a failure returns -1 before anything reaches the channel. Transports
     * and peers are read from the SessionUtil statics once, at the start of the call.
     */
    private int sendRequest(
            RequestContext context,
            Resettable request,
            short msgType,
            long serviceId,
            SessionPlatform.ResponseHandler respCb) {

        TypedIdentifier primaryTransport = SessionUtil.primaryTransport;
        TypedIdentifier secondaryTransport = SessionUtil.secondaryTransport;
        ArrayList peers = SessionUtil.sessionPeers;

        ChunkedByteOutput chkOut = new ChunkedByteOutput();
        try {
            BerEncodeHelper.encode(chkOut, request);
        } catch (Exception e) {
            String msg
              = String.format(
                  "Error encoding request %1$s [msgType: %2$d serviceCode: %3$d]",
                  request, msgType, serviceId);
            getLogger().log(Level.SEVERE, msg, e);
            return -1;
        }

        // The payload length is stored in the header's sequence number slot. For example, a
        // 42-byte encoding gives sequence number 42.
        int payloadSize = chkOut.size();
        ByteBuffer[] receipt = chkOut.toBuffers();

        ProtocolMessage pMsg = new ProtocolMessage(
                ProtocolMessage.DEFAULT_VERSION,
                ProtocolMessage.DEFAULT_HEADER_WORDS,
                msgType, serviceId);

        pMsg.setSequenceNumber(payloadSize);
        pMsg.setType(EncodingType.BER);

        // Each transport that is present adds a field and sets its own header flag. A null
        // transport skips both.
        if (primaryTransport != null) {
            pMsg.addField(primaryTransport);
            pMsg.setCompressed(true);
        }

        if (secondaryTransport != null) {
            pMsg.addField(secondaryTransport);
            pMsg.setFragmented(true);
        }

        // Null entries are skipped. Every non-null entry must be a TypedIdentifier, or the cast throws
        // ClassCastException.
        if (peers != null) {
            Iterator i = peers.iterator();
            while (i.hasNext()) {
                TypedIdentifier peer =
                    (TypedIdentifier)i.next();
                if (peer != null) {
                    pMsg.addField(peer);
                }
            }
        }

        // The return value of 0 means only that the message was handed over, not that it was
        // answered.
        channel.sendRequest(pMsg, receipt, context, respCb, true);

        return 0;
    }

    private Logger getLogger() {
        return logger;
    }

    /**
     * Handle the registration response
     *
     */
    protected void handleRegisterSubscriptionResponse(
            SessionPlatform.RequestStatus requestStatus,
            ProtocolMessage response,
            ByteBuffer unused,
            String group,
            int priority,
            RequestMessage service,
            RequestContext context,
            RequestSender.ResponseCallback callback)
    {
        getLogger().log(Level.FINEST, "In handleRegisterSubscriptionResponseCb");

        // Partial responses are not expected. With assertions off, one falls into the failure
        // branch below because it is not FINAL_RESPONSE.
        assert requestStatus != SessionPlatform.RequestStatus.PARTIAL_RESPONSE;
        if (requestStatus != SessionPlatform.RequestStatus.FINAL_RESPONSE) {
            getLogger().fine(
                "RegisterPreSubscriptionServiceRequest failed (" + requestStatus + ")");

            if (null != callback) {
                OperationResult r = new OperationResult(
                        RequestSender.SendStatus.FAILED_TO_SEND.ordinal(),
                        "Failed to send RegisterServiceRequest",
                        "ServiceManagerCommV2");
                callback.onResponse(RequestSender.SendStatus.FAILED_TO_SEND, r);
            }
            return;
        }

        // Any header flag other than 1263 is reported as INVALID_RESPONSE_TYPE without decoding
        // the body.
        if (response.getHeaderFlags() != 1263) {
            getLogger().warning(
               "Invalid response type for RegisterServiceRequest");

            if (null != callback) {
                OperationResult r = new OperationResult(
                        RequestSender.SendStatus.INVALID_RESPONSE_TYPE.ordinal(),
                        "Invalid response type for RegisterServiceRequest",
                        "ServiceManagerCommV2");
                callback.onResponse(RequestSender.SendStatus.INVALID_RESPONSE_TYPE, r);
            }
            return;
        }

        ResultCodeAttribute result = null;
        Object msg = null;

        try {
            // Only IOException becomes DECODING_FAILED. Any other exception propagates to the
            // channel's handler, and the callback is not invoked.
            BerInput input = new BerInput(unused);
            result = new ResultCodeAttribute();
            SchemaEncodeHelper.encode(input, result);
            getLogger().finer(" --> RegisterServiceResponse = " +
                              MessageFormatter.formatMessage(result));
          } catch (IOException ex) {
              getLogger().warning(
                 "RegisterServiceResponse decoding failed, " + ex);

              OperationResult r = new OperationResult(
                      RequestSender.SendStatus.DECODING_FAILED.ordinal(),
                      "RegisterServiceResponse decoding failed",
                      "ServiceManagerCommV2");
              if (null != callback) {
                  callback.onResponse(RequestSender.SendStatus.DECODING_FAILED, r);
              }
            return;
        }

        // check for success
        SubscriptionFailureInfo failureInfo = result.getResultCode();
        int res = failureInfo.getResult().toInt();
        // A result of 0 is success. Any other value passes the full failure info to the callback
        // as REQUEST_FAILED.
        if (res == 0) {
            getLogger().info("Service " + service.name() +
                               " Registration successful!");

            OperationResult r = OperationResult.SUCCESS;
            if (null != callback) {
                callback.onResponse(RequestSender.SendStatus.SUCCESS, r);
            }
        }
        else {
            logger.log(Level.FINE, "Service " + service.name()
                            + " registration failed with error: " + res);

            OperationResult r = new OperationResult(failureInfo);
            if (null != callback) {
                callback.onResponse(RequestSender.SendStatus.REQUEST_FAILED, r);
            }
        }
    }

    /**
     * Performs the same status and header checks as the subscription handler. Here
     * OperationResult.isError decides the outcome, and the callback runs once at the end.
     */
    private void handleRegisterPreSubscriptionResponse(
        SessionPlatform.RequestStatus status,
        ProtocolMessage response,
        ByteBuffer unused,
        ResponseCallback callback)
    {
        assert status != SessionPlatform.RequestStatus.PARTIAL_RESPONSE;
        if (status != SessionPlatform.RequestStatus.FINAL_RESPONSE) {
            getLogger()
                .fine("RegisterPreSubscriptionServiceRequest failed (" + status
                        + ")");
            if (null != callback) {
                OperationResult r = new OperationResult(
                        RequestSender.SendStatus.FAILED_TO_SEND.ordinal(),
                        "Failed to send RegisterServiceRequest",
                        "ServiceManagerCommV2");
                callback.onResponse(RequestSender.SendStatus.FAILED_TO_SEND, r);
            }
            return;
        }

        if (response.getHeaderFlags() != 1263) {
            getLogger().warning(
                "Invalid response type for RegisterServiceRequest");

            if (null != callback) {
                OperationResult r = new OperationResult(
                        RequestSender.SendStatus.INVALID_RESPONSE_TYPE.ordinal(),
                        "Invalid response type for RegisterServiceRequest",
                        "ServiceManagerCommV2");
                callback.onResponse(RequestSender.SendStatus.INVALID_RESPONSE_TYPE, r);
            }
            return;
        }

        // Stays SUCCESS unless the server reports an error or decoding fails.
        SendStatus rc = SendStatus.SUCCESS;
        OperationResult result = null;
        try {
            BerInput input = new BerInput(unused);
            ResultCodeAttribute r = new ResultCodeAttribute();
            SchemaEncodeHelper.encode(input, r);

            if (getLogger().isLoggable(Level.FINER)) {
                getLogger().finer(" --> RegisterServiceResponse = " +
                                  MessageFormatter.formatMessage(r));
            }

            result = new OperationResult(r.getResultCode());
            if (result.isError()) {
                getLogger().fine("RegisterPreSubscriptionServiceRequest" +
                                 " returned error from server, " + result);
                rc = SendStatus.REQUEST_FAILED;
            }

        }
        catch (IOException ioe) {
            getLogger().warning("Failed decoding response for " +
                "RegisterPreSubscriptionServiceRequest (RegisterServiceResponse), " + ioe);
            rc = SendStatus.DECODING_FAILED;
            result = new OperationResult(
                    RequestSender.SendStatus.DECODING_FAILED.ordinal(),
                    "RegisterServiceResponse decoding failed",
                    "ServiceManagerCommV2");
        }

        // With a null callback the outcome is only logged.
        if (null != callback) {
            callback.onResponse(rc, result);
        }

        return;
    }
}
