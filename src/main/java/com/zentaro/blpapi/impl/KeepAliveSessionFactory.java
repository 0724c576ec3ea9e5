/*
 * Creates a HandlerApiSession for a new channel and picks its keep-alive behaviour from the
 * configured intervals and the peer's connection headers. If the peer sends
 * ALIVE_REQUEST_SUPPORTED, a round-trip keep-alive session is built from the response timeout,
 * inactivity interval and retry count. Otherwise, if connectionParams is set and either interval
 * is at least 1, an interval-based mode is chosen; in every other case a plain session is made. A
 * send interval sent by the peer replaces the configured receive interval.
 */
package com.zentaro.blpapi.impl;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KeepAliveSessionFactory implements Factory {
    private static String sendIntervalKey = "KEEPALIVE_SEND_INTERVAL";
    /**
     * For example, a peer send interval of 10 gives a receive interval of 30.
     */
    private static int intervalMultiplier = 3;
    private static Logger logger = LoggerFactory.getLogger("blpapi.PluginCbSessionFactory");

    private EventDispatcher connectionParams;

    private final KeepAliveConfig keepAliveConfig;

    /**
     * sendInterval and recvInterval drive the interval-based mode; the other three fields are used
     * only for round-trip keep-alive.
     */
    public static class KeepAliveConfig {
        public int sendInterval;
        public int recvInterval;
        public int inactivityInterval;
        public int aliveResponseTimeout;
        public int inactivityRetries;
    }

    public KeepAliveSessionFactory(EventDispatcher connectionParams, KeepAliveConfig keepAliveConfig) {
        this.connectionParams = connectionParams;
        this.keepAliveConfig = keepAliveConfig;
    }

    public Value create(Channel channel, ConnectionOptions connByProtocol) {
        Value value;

        int sendInterval = keepAliveConfig.sendInterval;
        int recvInterval = keepAliveConfig.recvInterval;

        // Only the first value of the header is used; any further values are ignored.
        Iterator<String> sendsIter = connByProtocol.getHeaderValues(sendIntervalKey);
        if (null != sendsIter && sendsIter.hasNext()) {
            try {
                // the receive interval is a multiple of the peer's send interval
                recvInterval = Integer.parseInt(sendsIter.next()) * intervalMultiplier;
            }
            catch (final NumberFormatException e) {
                // A value that doesn't parse leaves recvInterval at the value from
                // keepAliveConfig.
                logger.log(Level.WARNING, "Could not parse the " + sendIntervalKey
                        + ", using the previous defined value.");
            }
        }

        Iterator<String> aliveIter = connByProtocol.getHeaderValues("ALIVE_REQUEST_SUPPORTED");
        // Only the presence of this header matters; its value is never read.
        if (null != aliveIter && aliveIter.hasNext()) {
            Value.ApiSessionOptions sessionOpts = new Value.ApiSessionOptions();
            sessionOpts.responseTimeoutMillis = keepAliveConfig.aliveResponseTimeout;
            sessionOpts.inactivityTimeoutMillis = keepAliveConfig.inactivityInterval;
            sessionOpts.maxMissedResponses = keepAliveConfig.inactivityRetries;
            logger.log(Level.INFO,
                       "Enable round trip keep-alive. aliveResponseTimeout = %1$d inactivityInterval = %2$d inactivityRetries = %3$d",
                       new Object[]{sessionOpts.responseTimeoutMillis, sessionOpts.inactivityTimeoutMillis,
                               sessionOpts.maxMissedResponses});
            value = new HandlerApiSession(channel, connectionParams, sessionOpts, connByProtocol);
        }
        else if (null != connectionParams && (sendInterval >= 1 || recvInterval >= 1)) {
            // choose the keep-alive mode from the configured intervals
            Value.KeepAliveMode mode = Value.KeepAliveMode.KEEPALIVE_NONE;
            // The enclosing condition ensures at least one interval is positive, so mode never
            // stays KEEPALIVE_NONE. For example, send 5 with a peer header of 10 gives recv 30 and
            // KEEPALIVE_SENDRECV, while send 0 with recv 30 gives KEEPALIVE_RECV.
            if ((keepAliveConfig.sendInterval > 0) && (recvInterval > 0)) {
                mode = Value.KeepAliveMode.KEEPALIVE_SENDRECV;
            }
            else if (keepAliveConfig.sendInterval > 0) {
                mode = Value.KeepAliveMode.KEEPALIVE_SEND;
            }
            else if (recvInterval > 0) {
                mode = Value.KeepAliveMode.KEEPALIVE_RECV;
            }

            value = new HandlerApiSession(channel, connectionParams, mode, sendInterval, recvInterval, connByProtocol);
        }
        else {
            // No other case was found, it means is a conventional connection.
            value = new HandlerApiSession(channel, connByProtocol);
        }

        return value;
    }

}
