package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.Channel.ReadResult;

import java.nio.ByteBuffer;

/**
 * This class supports the ability to provide an event handler to be notified when there
 * are messages to be delivered.
 */

public class HandlerApiSession extends Value {

    /**
     * Defines the interface to the listener to be notified when there are messages to be
     * delivered.
     */
    public static interface MessageHandler {
        /**
         * Called when the read operation is complete.
         * @param result indicates the success/failure of the read operation
         * @param protocolMessage contains the protocol message encoded in the buffer
         * @param buffer the raw buffer of data
         */
        public void onMessage(ReadResult result,
                ProtocolMessage protocolMessage, ByteBuffer buffer);
    }

    /**
     * Null until setHandler is called, and messages arriving before then are dropped.
     */
    private MessageHandler handler = null;

    /**
     * Constructs a <code>HandlerApiSession</code> with the specified channel and options.
     * @param channel the channel for reading and writing data
     * @param listener the listener to notify when the connection is closed or there is an error
     */
    public HandlerApiSession(Channel channel, ConnectionOptions listener) {
        // No scheduler is passed here, so the base class never schedules keep-alive timers for
        // this session.
        super(channel, listener);
    }

    /**
     * Constructs a <code>HandlerApiSession</code> with the specified channel and options.
     * @param channel the channel for reading and writing data
     * @param scheduler the scheduler to use for event processing
     * @param keepAliveMode the keep alive mode (send, receive, both, or none)
     * @param sendInterval the send interval
     * @param receiveInterval the receive interval
     * @param listener the listener to notify when the connection is closed or there is an error
     */
    public HandlerApiSession(Channel channel, EventDispatcher scheduler, Value.KeepAliveMode keepAliveMode,
        int sendInterval, int receiveInterval, ConnectionOptions listener) {
        super(channel, scheduler, keepAliveMode, sendInterval, receiveInterval, listener);
    }

    /**
     * Constructs a <code>HandlerApiSession</code> with the specified channel and options.
     * @param channel the channel for reading and writing data
     * @param scheduler the scheduler to use for event processing
     * @param options the options to control keep alive behavior
     * @param listener the listener to notify when the connection is closed or there is an error
     */
    public HandlerApiSession(Channel channel, EventDispatcher scheduler, Value.ApiSessionOptions options, ConnectionOptions listener) {
        // With options, timers run only if the scheduler is non-null and all three option values
        // are positive.
        super(channel, scheduler, options, listener);

    }

    /**
     * Sets the current <code>MessageHandler</code> to be notified when there is a event to report
     * @param newHandler the message handler
     */
    public void setHandler(MessageHandler newHandler) {
        // Passing null stops delivery, and a later call replaces the previous handler.
        handler = newHandler;
    }

    /**
     * Called when the read operation is complete.
     *
     * @param result indicates the success/failure of the read operation
     * @param protocolMessage contains the protocol message encoded in the buffer
     * @param buffer the raw buffer of data
     */
    @Override
    protected void onMessage(ReadResult result, ProtocolMessage protocolMessage, ByteBuffer buffer) {
        // This is also called with a null message and buffer when a read fails or a dead peer is
        // detected, so handlers must accept nulls.
        if(handler != null) handler.onMessage(result, protocolMessage, buffer);
    }
}
