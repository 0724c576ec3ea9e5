package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The provider's handler for requests that reach it from the platform (resolve requests, service
 * requests and their cancels) and for the responses the provider sends back.
 */
public interface RequestHandler {

    /**
     * Turns a client's resolve request into a permission request event for the provider.
     */
    void sendResolveRequest(ArrayList<String> topics,
                            Integer uuid,
                            Integer applicationId,
                            Integer seatType,
                            String userName,
                            String appName,
                            String hostName,
                            String deviceAddress,
                            long contextId,
                            CompositeId connection);

    /**
     * Turns a client's service request into a request event for the provider.
     */
    void sendServiceRequest(ElementImpl request,
                            RequestMessage service,
                            OperationImpl operation,
                            long contextId,
                            CompositeId connection);

    /**
     * Takes the same contextId and connection pair that sendResolveRequest and sendServiceRequest
     * receive; it is the pair, not contextId alone, that names the request.
     */
    void cancelRequest(long contextId, CompositeId connection);

    /**
     * Drops every pending request that arrived on the given connection.
     */
    void cancelAllRequests(CompositeId connection);

    /**
     * Sends the provider's response event to the client that made the request; a partial
     * response keeps the request pending.
     */
    void sendResponse2(EventBase event, boolean isPartial) throws IOException;
}
