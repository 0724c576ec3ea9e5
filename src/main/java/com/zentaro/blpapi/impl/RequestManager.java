/*
 * Sends an asynchronous request through the event sender and turns each status reported back for
 * it into events for the caller. sendRequest builds feature messages, adds a timeout option when
 * the operation has a nonzero timeout, and registers a callback that routes every reply into
 * handleResponse. Partial and final responses are decoded according to their encoding, while any
 * other status becomes a RequestFailure status event. Events go to the queue passed with the
 * request, or to the shared sink when none was given, and the correlation callback runs when the
 * request ends by final response, failure or a send that threw.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.InvalidRequestException;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.RequestQueueOverflowException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestManager
{
    private Logger logger;

    public RequestManager(AbstractEventSender requestQueue, 
            SchemaDefinitions serviceRegistry,
            MessageListener eventSink,
            int numWorkers)
    {
        // The worker count is appended to the logger name, so managers built with different counts
        // log under separate names.
        logger = LoggerFactory.getLogger("blpapi.Session.RequestManager." +
                numWorkers);
        this.requestQueue = requestQueue;
        this.serviceRegistry = serviceRegistry;
        this.eventSink = eventSink;
    }
    
    /*
     * asynchronous request
     */
    public void sendRequest(final RequestImpl request, RequestContext context,
            final EventQueue queue, final CorrelationID correlationId,
            String hostname, final CorrelationCallback callback)
        throws IllegalStateException, IllegalArgumentException,
            InvalidRequestException, RequestQueueOverflowException
    {
        final OperationImpl operation = request.getOperation();

        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "Received: %1$s for: %2$s", 
                    new Object[] {operation.name(),
                    request.service().name()});
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(" <-- " + request);
        } 
        // The service must be a RequestMessage; any other type throws ClassCastException before
        // anything is sent.
        final RequestMessage service = (RequestMessage)request.service();
        
        ArrayList featureMessages = FeatureUsageBuilder.buildFeatureMessages(hostname);
        int timeout = operation.getTimeout();
        // A timeout of 0 means no CountOption is attached.
        if (timeout != 0) {
            featureMessages.add(new CountOption(timeout));
        }
        
        // The anonymous callback captures this request's correlation id, service, context,
        // operation, queue and callback, so each reply is handled for the request that produced
        // it.
        AbstractEventSender.EventCallback cb = new AbstractEventSender.EventCallback() {            
            @Override
            public void onMessage(SessionPlatform.RequestStatus status, ProtocolMessage msg, ByteBuffer bb) {
                handleResponse(status, msg, bb, correlationId, service, context, operation, queue, callback);
            }
        };
        
        try {
            requestQueue.sendRequestOrThrow(cb, context,
                (Resettable) request.getRootElement(),
                correlationId,
                service, operation, (short) 1214, // REQUEST message type
                operation.getOperationId().intValue(),
                SessionUtil.primaryTransport, SessionUtil.secondaryTransport,
                featureMessages,
                true, 
                true, 0L);
        }
        catch (ImplException e) {
            // No response will ever arrive to run the correlation callback, so it runs here before
            // the checked failure is rethrown as a queue overflow.
            callback.onCorrelation(correlationId);
            throw new RequestQueueOverflowException(e.toString());
        }
        catch (ImplRuntimeException r) {
            callback.onCorrelation(correlationId);
            // Runtime failures also run the correlation callback, then propagate unchanged.
            throw r;
        }
    } // sendRequest
    
    private void handleResponse(SessionPlatform.RequestStatus status, ProtocolMessage msg, ByteBuffer bb, CorrelationID correlationId, RequestMessage service, RequestContext context, OperationImpl operation, EventQueue queue, CorrelationCallback callback) {
        EventBase event = null;
        logger.fine(" --> Response");
        // Only these two statuses carry a payload; every other status, including one delivered
        // with a null message, takes the failure branch below.
        if (status == SessionPlatform.RequestStatus.PARTIAL_RESPONSE ||
                      status == SessionPlatform.RequestStatus.FINAL_RESPONSE) {
            boolean finalMessage = (
                    status == SessionPlatform.RequestStatus.FINAL_RESPONSE);
            // For example FINAL_RESPONSE yields a RESPONSE event and marks the request finished,
            // while PARTIAL_RESPONSE yields PARTIAL_RESPONSE and keeps it open.
            Event.EventType eventType = finalMessage ?
                Event.EventType.RESPONSE :  
                Event.EventType.PARTIAL_RESPONSE;        

            // Self-describing payloads decode from the buffer alone, whereas BER payloads also
            // need the operation to build the message event.
            switch (msg.getType()) {
            case API_SELF_DESCRIBING:
            {
                event = EventFactory.createResponseEvent(
                    eventType, correlationId, service,
                    bb);
            }   break;
            case BER:
            {
                event = EventFactory.createMessageEvent(
                   eventType, correlationId, service,
                   bb, operation);
            }   break;
            default:
            {
                // With an unknown encoding event stays null and nothing is delivered, but a final
                // status still runs the correlation callback.
                logger.log(Level.WARNING, "Received response for: %1$s with unknown encoding: %2$s",
                        new Object[] { correlationId, msg.getType()});
                break;
            }
            }   

            if (event != null) {
                deliverEvent(event, service, queue);
            }
            if (finalMessage) {
                callback.onCorrelation(correlationId);
            }
        } 
        else {
            // These defaults are reported whenever the message is null, lacks the option, carries
            // an unrecognised value or cannot be decoded.
            String description = "Unknown request error";
            String category = "UNCLASSIFIED";

            BinaryElement option = null;
            if (msg != null) {
                // The message may be null here, so the option lookup is guarded.
                option = msg.findByType(2049);
            }

            try {
                if (option != null) {
                    IntValueMessage valueMsg = 
                            new IntValueMessage(option);
                    int optVal = valueMsg.getValue();
                    // Only this one value switches the report to a backend timeout; any other
                    // value keeps the defaults.
                    if (optVal == -2199) {
                        description = 
                                "Request timed out at backend";
                        category = "TIMEOUT";
                    }
                }
            }
            catch (IOException e) {
                // A decode failure is logged at FINE and the defaults are still reported.
                logger.log(Level.FINE, "Could not decode option");
            }
            logger.log(Level.WARNING, 
                    "Request failed. Service: %1$s Operation: %2$s Category: %3$s Description: %4$s",
                    new Object[] { service.name(),
                    operation.name(),
                    category, 
                    description});

            // If building the status event fails, nothing is delivered, yet the correlation
            // callback below still runs.
            event = AdminEventsUtil.createRequestStatusEvent(
                 serviceRegistry, requestFailureName, 
                 "RequestManager", -1, category,
                 description, null, correlationId, null);

            if (event == null) {
                logger.log(Level.FINE, "Failed to create service open failure event");
            }
            else {
                deliverEvent(event, service, queue);
            }
            callback.onCorrelation(correlationId);
        }

    }
    
    /**
     * Every event is logged with the service's message logger before dispatch; a null service logs
     * with no message logger.
     */
    private void deliverEvent(EventBase event, RequestMessage service, EventQueue queue) {
        AsyncMessageLogger.logEvent(service != null ? service.getMessageLogger() : null, event);
        // A per-request queue takes priority; without one the event goes to the manager's shared
        // sink.
        if (queue != null) {
            queue.dispatch(event);
        }
        else {
            eventSink.dispatch(event);
        }

    }

    /**
     * Name given to every status event built for a failed request.
     */
    private static final Name requestFailureName 
                    = Name.getName("RequestFailure");
    private AbstractEventSender requestQueue;
    private MessageListener eventSink;
    private SchemaDefinitions serviceRegistry;
}
