/*
 * Sends registration requests to a service-manager channel and turns the replies into SendStatus
 * and OperationResult callbacks. Each request method builds a schema message and hands it to
 * sendEncodedRequest. That method BER-encodes the message, wraps it in a ProtocolMessage that
 * carries the session's transport fields, and passes it to the SessionPlatform together with a
 * ResponseHandler. The handler later runs the matching handle...Response method. sendRequest
 * chains the steps: a message with event definitions first registers its subscription service, and
 * only after that succeeds are its distinct operation codes registered. A failure at that later
 * stage unregisters the subscription service again.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.AbstractEventSender.MessageId;
import com.zentaro.blpapi.impl.SessionPlatform.RequestStatus;
import com.zentaro.blpapi.impl.SessionPlatform.ResponseHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceManagerCommV3 implements RequestSender
{
    // Constructor
    public ServiceManagerCommV3(SessionPlatform serviceMgrChannel, int index)
    {
        logger = LoggerFactory.getLogger("blpapi.Session.ServiceManagerCommV3." + index);
        this.channel = serviceMgrChannel;
    }

    // Registers the subscription service of the given request message
    public int registerSubscriptionService(final RequestMessage serviceItem, final RequestContext context, final RequestOptions params, final ResponseCallback callback, final CompositeId sid)
    {
        getLogger().log(Level.FINEST, "In registerSubscriptionService");

        // Create request
        RegisterServiceRequest request = new RegisterServiceRequest();
        request.setServiceName(serviceItem.name());
        request.setServiceCode(serviceItem.getServiceId());
        request.setPriority(params.getServicePriority());
        request.setGroup(params.getGroupId());

        // The guard ensures the message is only formatted when FINER logging is enabled.
        if (getLogger().isLoggable(Level.FINER))
        {
            getLogger().finer(sid + " <-- RegisterServiceRequest = " + MessageFormatter.formatMessage(request));
        }

        ResponseHandler responseHandler = new ResponseHandler()
        {
            @Override
            public boolean onResponse(RequestStatus status, ProtocolMessage responseMessage, ByteBuffer buffer, MessageId messageId)
            {
                // Handle the response
                handleSubscriptionRegistrationResponse(status, responseMessage, buffer, params.getGroupId(), params.getServicePriority(), serviceItem, context, callback);
                // Both registration handlers return true, while the unregister handler returns
                // false. The channel interprets this flag.
                return true;
            }
        };

        // Send the request
        return sendEncodedRequest(context, request, (short) 1274, serviceItem.getServiceId().intValue(), responseHandler, sid);
    }
    
    // Registers the resolve service for the given service code
    public int sendRequestById(int serviceCode, final RequestContext context,
            final ResponseCallback callback, final CompositeId sid) {
        
        getLogger().log(Level.FINEST, "In registerResolveService");

        ServiceCodeAttributes2 serviceCodeMsg = new ServiceCodeAttributes2();
        serviceCodeMsg.setServiceCode(serviceCode);
        
        if (getLogger().isLoggable(Level.FINER))
        {
            getLogger().finer(sid + " <-- RegisterResolveServiceRequest = " +
                              MessageFormatter.formatMessage(serviceCodeMsg));
        }

        return sendEncodedRequest(context, serviceCodeMsg, (short) 1276, 0L,
                    new ResponseHandler() {
            public boolean onResponse(RequestStatus status, ProtocolMessage msg,
                    ByteBuffer buffer, MessageId mid) {
                
                handleResolveServiceResponse(status, msg, buffer, callback);
                return true;
            }
        }, sid);
    }

    // Private routine for sending a request to the Service Manager
    private int sendEncodedRequest(RequestContext context, Resettable request, short msgType, long serviceCode, ResponseHandler responseHandler, CompositeId sid)
    {
        // The static SessionUtil fields are read once at entry, so every header field in this
        // request comes from the same read.
        RecordMessage primaryTransport = SessionUtil.primaryTransport;
        RecordMessage secondaryTransport = SessionUtil.secondaryTransport;
        ArrayList<TypedIdentifier> peers = SessionUtil.sessionPeers;

        if (getLogger().isLoggable(Level.FINE))
        {
            getLogger().fine(sid.toString() + " <-- " + request.getClass().getName() + " = " + MessageFormatter.formatMessage(request));
        }

        ChunkedByteOutput chunkedBuffer = new ChunkedByteOutput();
        try
        {
            BerEncodeHelper.encode(chunkedBuffer, request);
        }
        catch (Exception e)
        {
            String errorMsg = String.format("Error encoding request %1$s [msgType: %2$d serviceCode: %3$d]", request, msgType, serviceCode);
            logger.log(Level.SEVERE, errorMsg, e);
            // Nothing reaches the channel on this path, so the response handler never runs and the
            // caller's callback is not invoked for this request.
            return -1;
        }

        int requestLength = chunkedBuffer.size();
        ByteBuffer[] buffer = chunkedBuffer.toBuffers();

        ProtocolMessage requestMsg = new ProtocolMessage(
            ProtocolMessage.DEFAULT_VERSION,
            ProtocolMessage.DEFAULT_HEADER_WORDS,
            msgType,
            serviceCode);

        {
            // The header's sequence-number field is set to the encoded body size taken above, not
            // to a counter.
            requestMsg.setSequenceNumber(requestLength);
            requestMsg.setType(EncodingType.BER);
            // set appropriate field bits in the request message based on
            // transport settings.
            if (primaryTransport != null) {
                // A primary transport marks the message as compressed, and a secondary one marks
                // it as fragmented. Either, both or neither may be present.
                requestMsg.addField(primaryTransport);
                requestMsg.setCompressed(true);
            }

            if (secondaryTransport != null) {
                requestMsg.addField(secondaryTransport);
                requestMsg.setFragmented(true);
            }

            // Null entries in the peer list are skipped and do not become header fields.
            if (peers != null) {
                Iterator<TypedIdentifier> iter = peers.iterator();
                while (iter.hasNext()) {
                    TypedIdentifier field = iter.next();
                    if (field != null) {
                        requestMsg.addField(field);
                    }
                }
            }
        }

        // Replies come back through responseHandler, which decides what the caller's callback
        // receives.
        channel.sendRequest(requestMsg, buffer, context, responseHandler, true, sid);

        // Done
        return 0;
    }

    private Logger getLogger()
    {
        return logger;
    }

    /**
     * Maps a subscription registration reply onto one callback call. The statuses are:
     * FAILED_TO_SEND if the request did not complete, INVALID_RESPONSE_TYPE unless the header
     * flags equal 1275, DECODING_FAILED if the body cannot be read, REQUEST_FAILED when the
     * decoded result is non-zero, and SUCCESS otherwise. When callback is null, the outcome is
     * only logged.
     */
    protected void handleSubscriptionRegistrationResponse(RequestStatus status, ProtocolMessage responseMsg, ByteBuffer buffer,
            String group, int priority, RequestMessage refObj, RequestContext context, ResponseCallback callback)
    {
        getLogger().log(Level.FINEST, "In handleRegistrationResponseCb");

        // The reply is expected to arrive whole. This is only checked when assertions are enabled.
        assert(status != RequestStatus.PARTIAL_RESPONSE);

        if (status != RequestStatus.FINAL_RESPONSE)
        {
            getLogger().fine("RegisterPreSubscriptionServiceRequest failed (" + status + ")");
            
            if (callback != null) {
                OperationResult result = new OperationResult(SendStatus.FAILED_TO_SEND.ordinal(), "Failed to send RegisterServiceRequest", "ServiceManagerCommV3");                
                callback.onResponse(SendStatus.FAILED_TO_SEND, result);
            }
            
            return;
        }

        // A reply with header flags other than 1275 is rejected before its body is read.
        if (responseMsg.getHeaderFlags() != 1275)
        {
            getLogger().warning("Invalid response type for RegisterSubscriptionServiceRequest");
            if (callback != null) {
                OperationResult result = new OperationResult(SendStatus.INVALID_RESPONSE_TYPE.ordinal(), 
                                "Invalid response type for RegisterSubscriptionServiceRequest", "ServiceManagerCommV3");
                callback.onResponse(SendStatus.INVALID_RESPONSE_TYPE, result);
            }

            return;
        }

        SendStatus sendStatus = SendStatus.SUCCESS;
        OperationResult result = OperationResult.SUCCESS;
        ResultCodeAttributes resultcode = null;
        try
        {
            BerInput input = new BerInput(buffer);
            resultcode = new ResultCodeAttributes();
            // The helper reads the BER input and fills resultcode from the response bytes.
            SchemaEncodeHelper.encode(input, resultcode);

            getLogger().finer("RegisterSubscriptionServiceResponse = " + MessageFormatter.formatMessage(resultcode));
        }
        catch (IOException e)
        {
            getLogger().warning("RegisterSubscriptionServiceResponse decoding failed, " + e);
            // resultcode is cleared so the result check below is skipped and the decoding failure
            // reaches the callback unchanged.
            resultcode = null;
            result = new OperationResult(SendStatus.DECODING_FAILED.ordinal(), "RegisterSubscriptionServiceResponse decoding failed", "ServiceManagerCommV3");
            sendStatus = SendStatus.DECODING_FAILED;
        }

        // Handle the decoding response
        if (resultcode != null)
        {
            SubscriptionFailureInfo failureInfo;
            failureInfo = resultcode.getContent();

            // A result of 0 counts as success. Any other value becomes an OperationResult built
            // from the failure info and is reported as REQUEST_FAILED.
            if (failureInfo.getResult().toInt() == 0)
            {
                // Service Registration successful
                getLogger().info("Service " + refObj.name() + " Registration successful!");
            }
            else
            {
                logger.log(Level.FINE, "Service " + refObj.name() + " registration failed with error: " + failureInfo);
                result = new OperationResult(failureInfo);
                sendStatus = SendStatus.REQUEST_FAILED;
            }
        }
        
        if (callback != null) {
            callback.onResponse(sendStatus, result);
        }
    }

    /**
     * Has the same shape as the subscription handler, but accepts only header flags 1277 and
     * decodes a ResultCodeResponse. A server-side error in that code is reported as FAILED_TO_SEND
     * carrying the server's result, not as REQUEST_FAILED.
     */
    private void handleResolveServiceResponse(RequestStatus status,
            ProtocolMessage responseMsg, ByteBuffer buffer, ResponseCallback callback) {
        assert(status != RequestStatus.PARTIAL_RESPONSE);

        if (status != RequestStatus.FINAL_RESPONSE)
        {
            getLogger().fine("RegisterPreSubscriptionServiceRequest failed (" + status + ")");
         
            if (callback != null) {
                OperationResult result = new OperationResult(SendStatus.FAILED_TO_SEND.ordinal(), "Failed to send RegisterServiceRequest", "ServiceManagerCommV3");
                callback.onResponse(SendStatus.FAILED_TO_SEND, result);
            }
            
            return;
        }

        if (responseMsg.getHeaderFlags() != 1277)
        {
            getLogger().warning("Invalid response type " + responseMsg.getHeaderFlags() + " for RegisterResolveServiceRequest");
            
            if (callback != null) {
                OperationResult result = new OperationResult(SendStatus.INVALID_RESPONSE_TYPE.ordinal(), 
                        "Invalid response type for RegisterResolveServiceRequest", "ServiceManagerCommV3");
                callback.onResponse(SendStatus.INVALID_RESPONSE_TYPE, result);
            }
            
            return;
        }

        OperationResult result = OperationResult.SUCCESS;
        SendStatus sendStatus = SendStatus.SUCCESS;

        try {
            BerInput input = new BerInput(buffer);
            ResultCodeResponse rcr = new ResultCodeResponse();
            SchemaEncodeHelper.encode(input, rcr);
            
            if (getLogger().isLoggable(Level.FINER)) {
                getLogger().finer("RegisterResolveServiceResponse = " + MessageFormatter.formatMessage(rcr));
            }
            
            // The result is built from the response's code, and isError decides the status. An
            // error result yields FAILED_TO_SEND; any other result keeps SUCCESS.
            result = new OperationResult(rcr.getResultCode());
            
            if (result.isError()) {
                getLogger().fine("RegisterResolveServiceRequest returned error from server, " + result);
                sendStatus = SendStatus.FAILED_TO_SEND;
            }
            
        } catch (IOException e) {
            getLogger().warning("Failed decoding response for RegisterResolveServiceRequest (RegisterResolveServiceResponse), " + e);
            result = new OperationResult(SendStatus.DECODING_FAILED.ordinal(), "RegisterResolveServiceResponse decoding failed", "ServiceManagerCommV3");
            sendStatus = SendStatus.DECODING_FAILED;
        }

        if (callback != null) {
            callback.onResponse(sendStatus, result);
        }
    }

    /**
     * Sends one request that lists every code in serviceCodes, in list order.
     * handleRequestServiceResponse pairs each returned element with the code at the same position.
     * Codes are sent exactly as given, because registerOperationServices removes duplicates before
     * calling this.
     */
    public int registerRequestService(final List<Integer>serviceCodes, final RequestMessage messageDef, 
                        final RequestContext context, final ResponseCallback callback, final CompositeId compositeId)
    {
        // Create top level request message
        RegisterRequestServiceRequest request = new RegisterRequestServiceRequest();
        for(int n=0; n<serviceCodes.size(); n++)
        {
            ServiceAttributes sa = new ServiceAttributes();
            sa.setServiceCode(serviceCodes.get(n));
            request.getItems().add(sa);
        }

        if (logger.isLoggable(Level.FINE))
        {
            logger.fine(compositeId.toString() + " <-- RegisterRequestServiceRequest = " + MessageFormatter.formatMessage(request));
        }

        return sendEncodedRequest(context, request, (short) 1278, 0L, new ResponseHandler() {
            @Override
            public boolean onResponse(RequestStatus status, ProtocolMessage responseMessage, ByteBuffer buffer, MessageId messageId) {
                handleRequestServiceResponse(status, responseMessage, buffer, compositeId, 
                                            messageDef, serviceCodes, context, callback);
                return true;
            }
        }, compositeId);
    }

    /**
     * On success, stores context on messageDef and then reports SUCCESS. If any code failed, the
     * codes that did succeed are unregistered so that none stay registered, and the first
     * failure's details are reported as REQUEST_FAILED.
     */
    private void handleRequestServiceResponse(RequestStatus status, ProtocolMessage responseMsg, ByteBuffer buffer, 
                    CompositeId compositeId, RequestMessage messageDef, List<Integer> serviceCodes,
                    RequestContext context, ResponseCallback callback)
    {
        assert(status != RequestStatus.PARTIAL_RESPONSE);

        if (status != RequestStatus.FINAL_RESPONSE)
        {
            logger.severe("Failed to send RegisterRequestService (status = " + status + ")");
    
            if (callback != null) {
                callback.onResponse(SendStatus.FAILED_TO_SEND, 
                        new OperationResult(SendStatus.FAILED_TO_SEND.ordinal(), "Failed to send RegisterRequestService", "ServiceManagerCommV3"));
                return;
            }
        }

        if (responseMsg.getHeaderFlags() != 1279)
        {
            logger.severe("Invalid response type for RegisterRequestServiceRequest");
            
            if (callback != null) {
                callback.onResponse(SendStatus.INVALID_RESPONSE_TYPE, 
                        new OperationResult(SendStatus.INVALID_RESPONSE_TYPE.ordinal(), "Invalid response type for RegisterRequestServiceRequest", 
                                            "ServiceManagerCommV3"));
                return;
            }
        }

        // Get the response messages
        ResultCodeList response = null;
        try
        {
            BerInput input = new BerInput(buffer);
            response = new ResultCodeList();
            SchemaEncodeHelper.encode(input, response);
            getLogger().finer("RegisterRequestServiceResponse = " + MessageFormatter.formatMessage(response));
        }
        catch (IOException e)
        {
            logger.severe("RegisterSubscriptionServiceResponse decoding failed, " + e);
            if (callback != null) {
                callback.onResponse(SendStatus.DECODING_FAILED, 
                        new OperationResult(SendStatus.DECODING_FAILED.ordinal(), "RegisterSubscriptionServiceResponse decoding failed", 
                                            "ServiceManagerCommV3", "IO_ERROR", ""));
            }

            return;
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine(compositeId.toString() + " --> RegisterRequestServiceResponse = " + MessageFormatter.formatMessage(response));
        }

        // Check the response to see if it registered succesfully.
        ArrayList<ResultCodeElement> failures = response.getElements();
        boolean success = true;
        ArrayList<Integer> successfulCodes = new ArrayList<Integer>();
        // Keeps only the first failure. Later failures are logged but are not passed to the
        // callback.
        OperationResult successful = null;
        
        // Example: codes [10, 20, 30] with results [0, 5, 0] give successfulCodes [10, 30] and
        // success false. The reported result comes from the element for 20, and 10 and 30 are then
        // unregistered.
        for (int n = 0; n < failures.size(); n++)
        {
            SubscriptionFailureInfo info = failures.get(n).getContent();
            if (info.getResult().toInt() == 0)
            {
                successfulCodes.add(serviceCodes.get(n));
            }
            else
            {
                logger.severe("Request service registration for serviceCode=" + serviceCodes.get(n) + " failed with error: " + info.getResult());
                
                if (success) {
                    success = false;
                    successful = new OperationResult(SendStatus.REQUEST_FAILED.ordinal(), info.getResultText(), 
                            info.getSourceId(), info.getCategory(), info.getSubcategory());
                }
            }
        }

        if (success)
        {
            logger.info("Request service registration successful!");
            // The context is attached to the message definition only after every code has
            // registered.
            messageDef.setRequestContext(context);
            
            if (callback != null) {
                callback.onResponse(SendStatus.SUCCESS, OperationResult.SUCCESS);
            }
        }
        else
        {
            // At least one failed to register, unregister the ones that succeeded.
            unregisterServices(successfulCodes, context, compositeId);
            
            if (callback != null) {
                callback.onResponse(SendStatus.REQUEST_FAILED, successful);
            }
        }
    }

    /**
     * The entry point for registering a request message. It returns only the code of the first
     * send (0 or -1); every later step reports through callback. Without event definitions, only
     * the operation services are registered, with a null subscription code, so the rollback has
     * nothing to unregister.
     */
    public int sendRequest(final RequestMessage messageDef, final RequestContext context,
                    final RequestOptions options, final ResponseCallback callback, final CompositeId compositeId)
    {        
        // A request message with event definitions first registers its subscription
        // service; the operation services are registered afterwards.
                
        if (messageDef.numEventDefinitions() > 0)
        {
            // Captured for the callback so that a later failure can unregister this subscription
            // service.
            final Integer serviceCode = messageDef.getServiceId();
            
            // Register the subscription service first.
            return registerSubscriptionService(messageDef, context, options, new ResponseCallback() {
                public void onResponse(SendStatus status, OperationResult result) {
                    onSubscriptionRegistered(status, result, messageDef, serviceCode, compositeId, context, callback);
                }
            }, compositeId);
        }

        return registerOperationServices(SendStatus.SUCCESS, OperationResult.SUCCESS, messageDef, null, compositeId, context, callback);
    }

    /**
     * A failed subscription registration is reported straight to the caller. Otherwise the
     * operation services are registered. If that send fails at once, the subscription service is
     * rolled back and FAILED_TO_SEND is reported.
     */
    void onSubscriptionRegistered(SendStatus status, OperationResult result, final RequestMessage messageDef, final Integer serviceCode, final CompositeId compositeId, final RequestContext context, final ResponseCallback callback)
    {
        if (result.isError()) {            
            callback.onResponse(status, result);
        }
        else {
            // registration on request service if needed
            if (registerOperationServices(status, result, messageDef, serviceCode, compositeId, context, callback) != 0) {
               OperationResult rollbackResult = new OperationResult(SendStatus.FAILED_TO_SEND.ordinal(), 
                                "Failed to send RegisterSubscriptionService", "ServiceManagerCommV3");
               rollbackSubscriptionService(SendStatus.FAILED_TO_SEND, rollbackResult, serviceCode, compositeId, context, callback);
            }
        }        
    }

    /**
     * Collects the distinct operation IDs of messageDef in first-seen order; for example, IDs 7,
     * 9, 7 give [7, 9]. If there are none, the incoming status and result go straight to callback.
     * Otherwise the registration reply passes through rollbackSubscriptionService. Returns 0, or
     * the non-zero send code.
     */
    int registerOperationServices(SendStatus status, OperationResult result, final RequestMessage messageDef, final Integer serviceCode, final CompositeId compositeId, final RequestContext context, final ResponseCallback callback)
    {
        HashSet<Integer> uniqueOps = new HashSet<Integer>();
        ArrayList<Integer> serviceCodes = new ArrayList<Integer>();

        for(int n=0; n < messageDef.numOperations(); n++)
        {
            Integer operationCode = messageDef.findOperationByIndex(n).getOperationId();
            if  (!uniqueOps.contains(operationCode))
            {
                serviceCodes.add(operationCode);
                uniqueOps.add(operationCode);
            }
        }

        if (serviceCodes.size() > 0)
        {
            int retCode = registerRequestService(serviceCodes, messageDef, context, new ResponseCallback() {
                @Override
                public void onResponse(SendStatus status, OperationResult result) {
                    rollbackSubscriptionService(status, result, serviceCode, compositeId, context, callback);
                }
            }, compositeId);
            
            if (retCode != 0) {
                uniqueOps.clear();
                return retCode;
            }
        }
        else {
            callback.onResponse(status, result);
        }

        return 0;
    }

    /**
     * Passes status and result to callback unchanged. Before that, it unregisters the subscription
     * service, but only when the result is an error and serviceCode is non-null.
     */
    void rollbackSubscriptionService(SendStatus status, OperationResult result, Integer serviceCode, CompositeId compositeId, RequestContext context, ResponseCallback callback)
    {
        // Handle failed RequestService Registration
        if (result.isError() && serviceCode != null)
        {
            // We have already registered for the subscription service, we need to
            // unregister the service we just failed the registration for.
            ArrayList<Integer> failure = new ArrayList<Integer>();
            failure.add(serviceCode);

            unregisterServices(failure, context, compositeId);
        }
        
        callback.onResponse(status, result);
    }

    /**
     * Sends a single request listing all the codes and ignores the reply and the send code, so
     * callers get no confirmation. An empty list sends nothing.
     */
    public void unregisterServices(List<Integer> codes, RequestContext context, final CompositeId compositeId)
    {
        if (codes.isEmpty()) return;

        // Create top level request message
        ListElement3 msg = new ListElement3();
        for(Integer code: codes)
        {
            ServiceCodeAttributes sc = new ServiceCodeAttributes();
            sc.setServiceCode(code);
            msg.getElements().add(sc);
        }

        sendEncodedRequest(context, msg, (short) 1264, 0L, new ResponseHandler() {
            @Override
            public boolean onResponse(RequestStatus status, ProtocolMessage responseMessage, ByteBuffer buffer, MessageId messageId) {
                // The response is ignored.
                return false;
            }
        }, compositeId);
    }

    /**
     * The channel that every request in this class is sent through. It is set by the constructor.
     */
    SessionPlatform channel;

    private Logger logger;
}
