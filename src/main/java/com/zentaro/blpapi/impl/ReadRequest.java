package com.zentaro.blpapi.impl;

/**
 * Ties the number of bytes a read needs to its read callback. The cancelled flag starts false and
 * the timeout handle starts null.
 */
final class ReadRequest {
    public int bytesNeeded;
    public boolean cancelled;
    public Channel.ReadCallback callback;
    public Object timeoutHandle;
    
    public ReadRequest(int bytesNeeded, Channel.ReadCallback callback) {
        this.bytesNeeded = bytesNeeded;
        this.callback = callback;
        this.timeoutHandle = null;
    }
}
