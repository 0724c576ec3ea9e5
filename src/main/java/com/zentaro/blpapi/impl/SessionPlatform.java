package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.SessionOptions;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Base Interface Session Implementations Must Support
 */
public interface SessionPlatform {
    /**
     * ProtocolMode for platform sessions
     */
    public enum ProtocolMode {
        PROTOCOL_NOT_SELECTED,
        PROTOCOL_V2,
        PROTOCOL_V3
    }

    /**
     * RequestStatus
     *
     */
    enum RequestStatus {
        FINAL_RESPONSE,
        PARTIAL_RESPONSE,
        TIMEOUT,
        IO_ERROR,
        FAILED
    }

    /**
     * ResponseHandler
     *
     */
    interface ResponseHandler {
        /**
         * Returns a boolean whose meaning is left to the implementation.
         */
        public boolean onResponse(
                final RequestStatus status,
                final ProtocolMessage response,
                final ByteBuffer payload,
                final AbstractEventSender.MessageId id);
    }


    interface MessageFilter {
        /**
         * Called with each incoming message and the channel it arrived on.
         */
        boolean accept(ProtocolMessage header, ByteBuffer payload, CompositeId channel);
    }
    
    /**
     * Set message filter
     */
    void setMessageFilter(MessageFilter filter);

    /**
     * start
     * 
     * @return int
     */
    int start();

    /**
     * stop
     */
    int stop();

    /**
     * Send Request
     * 
     * @param request
     * @param fragment
     * @param context
     * @param responseHandler
     * @param retryOnce
     * @param garanteed
     * @param channel
     */
    AbstractEventSender.MessageId sendRequest(
            final ProtocolMessage request,
            final ByteBuffer[] fragment,
            final RequestContext context,
            final ResponseHandler responseHandler,
            boolean retryOnce,
            boolean garanteed,
            final CompositeId channel) throws ImplException;

    /**
     * Send Request With Default Connection Selection
     */
    AbstractEventSender.MessageId sendRequest(
            final ProtocolMessage request,
            final ByteBuffer[] fragment,
            final RequestContext context,
            final ResponseHandler responseHandler,
            boolean retryOnce,
            boolean garanteed) throws ImplException;

    /**
     * Send Request On Specific Connection
     */
    AbstractEventSender.MessageId sendRequest(
            final ProtocolMessage request,
            final ByteBuffer[] fragment,
            final RequestContext context,
            final ResponseHandler responseHandler,
            boolean retryOnce,
            final CompositeId channel);

    /**
     * Send Request With Default Connection Selection
     */
    AbstractEventSender.MessageId sendRequest(
            final ProtocolMessage request,
            final ByteBuffer[] fragment,
            final RequestContext context,
            final ResponseHandler responseHandler,
            boolean retryOnce);

    /**
     * Cancel Request
     * 
     * @param id
     */
    void cancelRequest(final AbstractEventSender.MessageId id) throws IOException;
    void receiveOn(final AbstractEventSender.MessageId id, final CompositeId channelId) throws IOException;

    /**
     * Send Message On Default Connection
     * 
     * @param message
     * @param fragment
     */
    void sendMessage(
            final ProtocolMessage message,
            final ByteBuffer[] fragment) throws IOException;

    /**
     * Send Message On Specific Connection
     * 
     * @param message
     * @param fragment
     * @param channel
     */
    void sendMessageOn(
            final ProtocolMessage message,
            final ByteBuffer[] fragment,
            final CompositeId channel) throws IOException;

    /**
     * getPlatformIds
     * 
     * @return List<IntId>
     */
     List<CompositeId.IntId> getPlatformIds();

    /**
     * setPrimary
     * 
     * @param channel
     */
    void setPrimary(CompositeId channel);

    /**
     * startPlatform
     * 
     * @param id
     * @param listener
     * @param flags
     * @return int
     */
    int startPlatform(
            CompositeId.IntId id,
            Connection.ConnectionListener listener,
            int flags);

    /**
     * stopPlatform
     * 
     * @param id
     */
    void stopPlatform(CompositeId.IntId id);

    /**
     * getChannel
     * 
     * @param session
     * @return CompositeId
     */
    CompositeId getChannel(CompositeId.IntId session);

    /**
     * getProtocolMode
     * 
     * @return ProtocolMode
     */
    ProtocolMode getProtocolMode();

    /**
     * setProtocolMode
     * 
     * @param protocol
     */

    void setProtocolMode(ProtocolMode protocol);

    /**
     * SUCCESS is the only status that handleSetupResult treats as a completed setup.
     */
    enum ConnectionStatus {
        SUCCESS,
        STARTING_FAILURE,
        CONNECTION_FAILURE,
        CONNECTION_TIMEOUT,
        START_NEGOTIATION_FAILURE,
        NEGOTIATION_FAILURE,
        SESSION_TERMINATED,
        SESSION_IO_ERROR
    }

    /**
     * Properties of a connection
     * 
     * @param session
     * @return ConnectionProperties
     */
    ConnectionOptions getProperties(CompositeId session);

    /**
     * Returns the ServerAddress of a connection.
     * 
     * @param channel
     * @return ServerAddress
     */
    SessionOptions.ServerAddress getServerAddress(CompositeId channel);

    /**
     * Returns the local address of a connection.
     * 
     * @param composite
     * @return InetSocketAddress
     */
    InetSocketAddress getLocalAddress(CompositeId composite);

    /**
     * Returns the remote address of a connection.
     * 
     * @param composite
     * @return InetSocketAddress
     */
    InetSocketAddress getRemoteAddress(CompositeId composite);

    /**
     * isConnected
     * 
     * @param query
     * @return boolean
     */
    boolean isConnected(CompositeId query);

    /**
     * Options for a specific Platform
     *
     */
    static class PlatformOptions {
        private SessionOptions.ClientMode clientMode;
        private String hostName;
        private int      port;
        private ProcessType     authenticator;
        private int      retryInterval;
        private int      maxPendingRequests;
        private int      maxBurst;

        /**
         * getClientMode
         * 
         * @return ClientMode
         */
        public SessionOptions.ClientMode getClientMode() {
            return clientMode;
        }

        /**
         * @param clientMode
         */
        public void setClientMode(SessionOptions.ClientMode clientMode) {
            this.clientMode = clientMode;
        }

        /**
         * getHostName
         * 
         * @return String
         */
        public String getHostName() {
            return this.hostName;
        }

        /**
         * setHostName
         * 
         * @param hostName
         */
        public void setHostName(String hostName) {
            this.hostName = hostName;
        }

        /**
         * getAuthenticator
         * 
         * @return Authenticator
         */
        public ProcessType getAuthenticator() {
            return this.authenticator;
        }

        /**
         * setAuthenticator
         * 
         * @param authenticator
         */
        public void setAuthenticator(ProcessType authenticator) {
            this.authenticator = authenticator;
        }

        /**
         * getPort
         * 
         * @return int
         */
        public int getPort() {
            return this.port;
        }

        /**
         * setPort
         * 
         * @param port
         */
        public void setPort(int port) {
            this.port = port;
        }

        /**
         * getRetryInterval
         * 
         * @return int
         */
        public int getRetryInterval() {
            return this.retryInterval;
        }

        /**
         * @param retryInterval
         */
        public void setRetryInterval(int retryInterval) {
            this.retryInterval = retryInterval;
        }

        /**
         * getMaxPendingRequests
         * 
         * @return int
         */
        public int getMaxPendingRequests() {
            return maxPendingRequests;
        }

        /**
         * setMaxPendingRequests
         * 
         * @param maxPendingRequests
         */
        public void setMaxPendingRequests(int maxPendingRequests) {
            this.maxPendingRequests = maxPendingRequests;
        }

        /**
         * getMaxBurst
         * 
         * @return int
         */
        public int getMaxBurst() {
            return maxBurst;
        }

        /**
         * setMaxBurst
         * 
         * @param maxBurst
         */
        public void setMaxBurst(int maxBurst) {
            this.maxBurst = maxBurst;
        }
    }
}
