package com.zentaro.blpapi.impl;

/**
 * Ties a request id to its read callback. The resolved flag starts false and context starts null.
 */
final class ReadRequest {
    public int requestId;
    public boolean resolved;
    public Channel.ReadCallback callback;
    public Object context;
    
    public ReadRequest(int requestId, Channel.ReadCallback callback) {
        this.requestId = requestId;
        this.callback = callback;
        this.context = null;
    }
}
