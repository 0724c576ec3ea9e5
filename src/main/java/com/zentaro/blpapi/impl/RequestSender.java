/*
 * Sends a request message, or a request identified by number, and reports the outcome through
 * ResponseCallback with a SendStatus and an OperationResult.
 */
package com.zentaro.blpapi.impl;

public interface RequestSender {
    enum SendStatus {
        SUCCESS,
        FAILED_TO_SEND,
        REQUEST_FAILED,
        INVALID_RESPONSE_TYPE,
        DECODING_FAILED;
    }

    interface ResponseCallback {
        public void onResponse(SendStatus status, OperationResult result);
    }

    public int sendRequest(RequestMessage req, RequestContext reqContext,
                           RequestOptions options, ResponseCallback callback,
                           CompositeId cid);
    public int sendRequestById(int requestId, RequestContext reqContext,
                               ResponseCallback callback, CompositeId cid);
}
