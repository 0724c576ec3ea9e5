/*
 * Holds one write: the buffers to send and the callback to notify. The fields are public and can
 * be changed directly, including the cancelled flag.
 */
package com.zentaro.blpapi.impl;

import java.nio.ByteBuffer;

/* Describes a write request. */
final class WriteRequest {
    public WriteRequest(ByteBuffer[] buffers, Channel.WriteCallback callback) {
        this.buffers = buffers;
        this.callback = callback;
    }
    
    public ByteBuffer[] buffers;
    public Channel.WriteCallback callback;
    /**
     * False until set by a holder of the request; nothing in this class reads it.
     */
    public boolean cancelled;
}
