/*
 * Opens non-blocking TCP connections and reports each attempt's result to its AttemptCallback.
 * connect2 opens a Channel from the channel factory, registers it with the EventDispatcher, stores
 * a PendingConnection under a new id, and then starts the connect. A connect that finishes at once
 * completes on the spot; otherwise either connect readiness leads to PendingConnection.complete or
 * a scheduled task handles the timeout. Both paths claim the attempt by removing it from the
 * pending map under the connector's lock, so only the first one reports. Success hands the socket
 * to the connection factory, while failure and timeout close it.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CbSocketChannelConnector implements ConnectionAttempt {

    /**
     * The SocketChannel operations the connector uses, so that ChannelFactory may supply any
     * object that offers them.
     */
    public static interface Channel {

        boolean connect(java.net.SocketAddress remote) throws IOException;

        void close() throws IOException;

        boolean finishConnect() throws IOException;

        SocketChannel getChannel();

        boolean isConnectionPending();
    }

    public interface ConnectionFactory {

        com.zentaro.blpapi.impl.Channel create(SocketChannel socket, EventDispatcher eventDispatcher, int flags ) throws IOException;
    }

    /**
     * Supplies a new, unconnected Channel for each attempt; a null factory in the constructor
     * selects DefaultChannelFactory.
     */
    public interface ChannelFactory {

        Channel open() throws IOException;
    }

    static class DefaultConnectionFactory implements ConnectionFactory {

        public com.zentaro.blpapi.impl.Channel create(SocketChannel socket, EventDispatcher eventDispatcher, int flags ) throws IOException {
            return new CbSocketChannel(socket, eventDispatcher, flags);
        }
    }

    static class DefaultChannelFactory implements com.zentaro.blpapi.impl.CbSocketChannelConnector.ChannelFactory {

        public com.zentaro.blpapi.impl.CbSocketChannelConnector.Channel open() throws IOException {
            return new NonBlockingSocket(SocketChannel.open());
        }
    }

    private static class NonBlockingSocket implements com.zentaro.blpapi.impl.CbSocketChannelConnector.Channel {

        SocketChannel channel;

        /**
         * In non-blocking mode connect usually returns false at once, and finishConnect ends the
         * attempt after readiness; this is the path that schedules a timeout.
         */
        public NonBlockingSocket(SocketChannel channel) throws IOException {
            this.channel = channel;
            this.channel.configureBlocking(false);
        }

        public boolean connect(SocketAddress remote) throws IOException {
            return this.channel.connect(remote);
        }

        public void close() throws IOException {
            channel.close();
        }

        public boolean finishConnect() throws IOException {
            return channel.finishConnect();
        }

        public java.nio.channels.SocketChannel getChannel() {
            return channel;
        }

        public boolean isConnectionPending() {
            return channel.isConnectionPending();
        }
    }

    private Logger logger;

    // Pending attempts by id, guarded by this connector's lock.
    private long lastId = 0;

    /**
     * connect2 adds entries, and connect2's error path, complete or the timeout task removes them,
     * whichever gets there first. A removal that returns null means the attempt was already
     * claimed.
     */
    private HashMap<Long, PendingConnection> pending =
        new HashMap<Long, PendingConnection>();

    private ConnectionFactory connectionFactory;


    private ChannelFactory channelFactory;

    /**
     * Per-attempt state that also serves as the dispatcher listener for the socket. The key is set
     * before connect starts, so complete never sees it as null.
     */
    private final class PendingConnection implements ReadyListener {

        private Channel channel;
        private EventDispatcher handler;
        private Object context;
        private int eventFlags;
        private Long key;
        private AttemptCallback callback;
        /**
         * Handle of this attempt's connect timeout. Null means none is scheduled or it was
         * already claimed. complete() and the timeout task test and clear it under the connector
         * lock.
         */
        private Object timeoutHandle;


        public PendingConnection(Channel channel, EventDispatcher eventDispatcher, int flags, AttemptCallback callback) {
            this.channel = channel;
            this.handler = eventDispatcher;
            this.context = null;
            this.eventFlags = flags;
            this.callback = callback;
        }

        private void setContext(Object context) {
            this.context = context;
        }

        private void setKey(Long key) {

            this.key = key;
        }

        public void accept(int readyOps) {
            // 8 is the connect-ready operation bit
            if ((readyOps & 8) != 0) {
                complete(false);
            }
        }

        /**
         * immediate is true only when connect already returned true, so the pending check and
         * finishConnect are skipped. Otherwise the channel must still be pending, or the event is
         * only logged. Even that ignored event cancels the timer. The map entry is claimed under
         * the lock, and the socket is closed and the callback called after the lock is released.
         */
        public void complete(boolean immediate) {

            AttemptResult result = AttemptResult.FAILURE;
            com.zentaro.blpapi.impl.Channel clientChannel = null;

            synchronized (CbSocketChannelConnector.this) {

                if (timeoutHandle != null) {

                    handler.cancelTimer(timeoutHandle);
                    timeoutHandle = null;
                }

                if (immediate || channel.isConnectionPending()) {
                    PendingConnection con = pending.remove(key);
                    // Null means the timeout task has already claimed this attempt, and that task
                    // does the reporting.
                    if (con == null) {
                        return;
                    }
                    if (!immediate) {
                        // On the readiness path the connect registration is dropped before the
                        // socket is handed to the connection factory.
                        handler.deregister(context);
                    }

                    try {
                        // finishConnect returning false leaves the result at FAILURE; an
                        // IOException is logged and also counts as failure.
                        if (immediate || channel.finishConnect()) {
                            clientChannel = connectionFactory.create(channel.getChannel(), handler, eventFlags);
                            result = AttemptResult.SUCCESS;
                        }
                    } catch (IOException e) {
                        logger.log(Level.WARNING, "Failed to finish connect", e);
                    }
                } else {
                    logger.log(Level.FINER, "Connection not pending ignoring Spurious event!");
                    return;
                }
            }
            // Any failure closes the socket before the callback receives FAILURE with a null
            // channel.
            if (result == AttemptResult.FAILURE) {
                try {
                    channel.close();
                }
                catch (IOException e) {
                    logger.log(Level.WARNING, "Failed to close socket channel on connect failure", e);
                }
            }
            callback.onResult(result, clientChannel);
        }
    }

    /**
     * Null factories fall back to the defaults; instance becomes the suffix of the logger name.
     */
    public CbSocketChannelConnector(ChannelFactory factory, ConnectionFactory connFactory, String instance) {

        if (factory != null) {
            channelFactory = factory;
        } else {
            channelFactory = new DefaultChannelFactory();
        }

        if (connFactory != null) {
            connectionFactory = connFactory;
        } else {
            connectionFactory = new DefaultConnectionFactory();
        }

        this.logger = LoggerFactory.getLogger("blpapi.infr.CbSocketChannelConnector." + instance);
    }

    /**
     * Returns true whenever it returns normally; the outcome arrives through callback, possibly
     * before this method returns when connect succeeds at once. An exception from connect removes
     * the map entry, deregisters and closes the channel, and is rethrown with no callback.
     */
    public boolean connect2(final SocketAddress address,
                                                   final EventDispatcher eventDispatcher,
                                                   int eventFlags,
                                                   AttemptCallback callback,
                                                   final long timeoutMillis)
        throws IOException {

        final Channel channel = channelFactory.open();

        assert channel != null;

        final PendingConnection newPendingConnection = new PendingConnection(channel, eventDispatcher, eventFlags, callback);

        // The id and map entry are set under the lock because lastId and pending are shared by all
        // attempts; ids start at 1.
        final java.lang.Object handle = eventDispatcher.register(channel.getChannel(), newPendingConnection);
        newPendingConnection.setContext(handle);
        final Long id;
        synchronized (this) {
            id = ++lastId;
            pending.put(id, newPendingConnection);
        }
        newPendingConnection.setKey(id);

        boolean connected;
        try {
            connected = channel.connect(address);
        } catch (Throwable t) {
            synchronized (this) {
                pending.remove(id);
            }
            eventDispatcher.deregister(handle);
            channel.close();
            throw t;
        }
        if (connected) {

            newPendingConnection.complete(true);
        }
        else {
            // Will close the channel if connect timeout expires
            eventDispatcher.addInterest(handle, 8);

            // Holding the lock across the pending check and the assignment of timeoutHandle means
            // a complete that runs later always sees the handle and cancels the timer. A complete
            // that has already finished the connect leaves the channel no longer pending, so no
            // timer is scheduled.
            synchronized (this) {
                // Connect may have failed already
                if (channel.isConnectionPending()) {

                    // The deadline is absolute wall-clock time: now plus timeoutMillis.
                    newPendingConnection.timeoutHandle = eventDispatcher.schedule(
                        System.currentTimeMillis() + timeoutMillis,
                        new Callable<Void>() {

                            public Void call() throws Exception {

                                // Claims the attempt only if complete has not already cleared the
                                // handle; deregistering, closing and the TIMEOUT callback then run
                                // outside the lock.
                                synchronized(CbSocketChannelConnector.this) {
                                    if (newPendingConnection.timeoutHandle == null) {
                                        return null;
                                    }
                                    else {
                                        newPendingConnection.timeoutHandle  = null;
                                        PendingConnection con = pending.remove(id);
                                        assert con != null;
                                    }
                                }

                                logger.warning("Connection Timeout to " + address);

                                // Close channel
                                try {
                                    eventDispatcher.deregister(handle);
                                    channel.close();
                                }
                                catch (IOException e) {
                                    logger.warning("Failed to close socket channel on connect timeout." + e);
                                }

                                // Notify the callback
                                callback.onResult(AttemptResult.TIMEOUT, null);
                                return null;
                            }
                        }
                    );
                }
            }
        }
        return true;
    }
}
