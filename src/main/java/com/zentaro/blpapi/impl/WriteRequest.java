package com.zentaro.blpapi.impl;

import java.nio.ByteBuffer;

/* Describes a write request. */
final class WriteRequest {
    public WriteRequest(ByteBuffer[] buffers, ChannelWriter.WriteCallback callback) {
        this.buffers = buffers;
        this.callback = callback;
    }
    
    public ByteBuffer[] buffers;
    public ChannelWriter.WriteCallback callback;
    /**
     * Starts as false; nothing in this class sets it.
     */
    public boolean flushed;
}
