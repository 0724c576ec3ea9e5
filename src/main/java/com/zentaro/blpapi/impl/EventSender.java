package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;

import java.util.List;

/**
 * The request sender: encodes a request, sends it and routes its responses to the callback.
 * Both sendRequest forms buffer a request that cannot be sent at once instead of failing.
 */
public interface EventSender {

    /**
     * Unlike the other forms, this one takes no service and no request schema.
     */
    public void sendRequest(AbstractEventSender.EventCallback responseHandler,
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
                            long timeoutMillis);

    /**
     * The full form. sendRequestOrThrow takes the same arguments, and the nine-argument form takes
     * a subset of them plus responseOptions.
     */
    public void sendRequest(AbstractEventSender.EventCallback responseHandler,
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
                            long timeoutMillis);

    /**
     * Sends without presence, disabled or options and with no timeout; responses arrive on the
     * given connection.
     */
    public void sendRequest(AbstractEventSender.EventCallback responseHandler,
                            RequestContext context,
                            Resettable request,
                            CorrelationID correlationId,
                            RequestMessage service,
                            OperationImpl requestSchema,
                            short headerFlags,
                            long protocolOptions,
                            CompositeId responseOptions);

    /**
     * Like the 14-argument sendRequest, but an ImplException from the channel reaches the caller.
     */
    public void sendRequestOrThrow(AbstractEventSender.EventCallback responseHandler,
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
                    throws ImplException;

    /**
     * The handler that cancels the requests of the given correlation ids.
     */
    public CorrelationMessageHandler getCancelListener();
}
