/*
 * Drives the session connection stack against a local StandInServer and against scripted
 * replacements. The connect helper builds channel options and one ChannelSettings per server
 * address, wraps them in a ChannelGroup and a PlatformController on a TimerEventManager, and
 * starts the controller with callbacks that push statuses into results and controller events into
 * events; tests then wait on these two collections. Other tests swap pieces out: a reflective
 * proxy for SessionPlatform that lets the test fire connection events, a scripted Channel that
 * feeds bytes to a ClientSessionNegotiator, and a real socket pair for CbSocketChannel write
 * failures.
 */
package com.zentaro.blpapi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zentaro.blpapi.SessionOptions;
import com.zentaro.blpapi.stub.BerCodec;
import com.zentaro.blpapi.stub.StandInServer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * The connection code as SessionImpl joins it: a ChannelGroup of PlatformConnections built from
 * the session parameters, driven by a PlatformController, against the server stand-in.
 */
public class PlatformHandshakeTest {

    /**
     * Statuses passed to the EventHandler; tests poll this with a timeout, so a missing status
     * turns into null rather than a hang.
     */
    private final BlockingQueue<SessionPlatform.ConnectionStatus> results =
            new LinkedBlockingQueue<SessionPlatform.ConnectionStatus>();
    /**
     * Controller events appended by the StatusListener and scanned by the test thread while more
     * may still arrive, so the list must allow concurrent reads and writes.
     */
    private final List<SessionController.Event> events =
            new CopyOnWriteArrayList<SessionController.Event>();
    /**
     * These four are set by connect or by a test and stay null otherwise, which is why tearDown
     * checks each one.
     */
    private TimerEventManager dispatcher;
    private SessionPlatform platform;
    private PlatformController controller;
    private StandInServer server;

    /** What SessionImpl's constructor does with the parameters, up to the connection manager. */
    private void connect(SessionParameters params) throws Exception {
        SessionPlatform.PlatformOptions channelOptions = new SessionPlatform.PlatformOptions();
        channelOptions.setAuthenticator(ProcessType.CONSUMER);
        channelOptions.setClientMode(params.getClientMode());
        channelOptions.setHostName("FUNCTION: CONSUME\r\nAPIPLUS_SUPPORTED:1\r\n");
        channelOptions.setPort(0);
        channelOptions.setRetryInterval(0); // SessionUtil.DEAD_PEER_TIMEOUT when its property is unset
        // The session's correlation id limit becomes the channel burst limit.
        channelOptions.setMaxBurst(params.getMaxCorrelationIds());
        channelOptions.setMaxPendingRequests(params.getMaxPendingRequests());

        List<Connection.ChannelSettings> connections = new ArrayList<Connection.ChannelSettings>();
        // One ChannelSettings per configured server address; localhost gives exactly one, so the
        // group holds a single connection.
        for (SessionOptions.ServerAddress address : params.getServerAddresses()) {
            Connection.ChannelSettings connection = new Connection.ChannelSettings();
            connection.setServerAddress(address);
            connection.setConnectTimeout(params.getConnectTimeout());
            connection.setRetryTimeout(params.getKeepAliveResponseTimeout());
            // One attempt per start; further starts are left to the controller's attempt count.
            connection.setMaxAttempts(1);
            connection.setPort(channelOptions.getPort());
            connection.setRetryInterval(channelOptions.getRetryInterval());
            connection.setKeepAlive(params.getKeepAliveRequestInterval());
            connections.add(connection);
        }

        dispatcher = new TimerEventManager();
        platform = new ChannelGroup(channelOptions, connections, dispatcher,
                new SessionPlatform.MessageFilter() {
                    // Answers false for every message it is asked about.
                    public boolean accept(ProtocolMessage header, ByteBuffer payload, CompositeId id) {
                        return false;
                    }
                }, 1);
        // The third argument reaches ChannelGroup.startPlatform as the connect timeout.
        controller = new PlatformController(platform, dispatcher, params.getConnectTimeout(),
                params.getReconnectionInterval(), params.isAutoRestart(), params.numStartAttempts(), 1);

        // The dispatcher is enabled before the controller starts the connection attempt on it.
        dispatcher.enable();
        // Zero means the start was accepted; the outcome arrives later through onConnectionStatus
        // and onEvent.
        assertEquals(0, controller.start(new SessionController.EventHandler() {
            public int onConnectionStatus(SessionPlatform.ConnectionStatus status, CompositeId id) {
                results.add(status);
                return 0;
            }
        }, new SessionController.StatusListener() {
            public void onEvent(CompositeId id, SessionController.Event state) {
                events.add(state);
            }
        }));
    }

    private static SessionParameters localhost(int port) {
        SessionParameters params = new SessionParameters();
        params.setServerHost("localhost");
        params.setServerPort(port);
        return params;
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.stop();
        }
        if (dispatcher != null) {
            dispatcher.shutdown();
        }
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void connectsWithProtocolV3AndStaysUpThroughKeepAlives() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reports back.
        server = new StandInServer(0);
        Thread t = new Thread(server);
        // A daemon thread cannot keep the test JVM alive if close fails to stop it.
        t.setDaemon(true);
        t.start();
        SessionParameters params = localhost(server.getPort());
        // A keep-alive request after 250 ms without reads; an unanswered one ends the connection
        // after 500 ms.
        params.setKeepAliveRequestInterval(250);
        params.setKeepAliveResponseTimeout(500);
        connect(params);

        // poll returns null after 10 seconds, which fails the comparison instead of hanging.
        assertEquals(SessionPlatform.ConnectionStatus.SUCCESS, results.poll(10, TimeUnit.SECONDS));
        assertEquals(SessionPlatform.ProtocolMode.PROTOCOL_V3, platform.getProtocolMode());

        // Waits for three keep-alive requests at the server, a drop, or 10 seconds. At a 250 ms
        // interval three requests need at least about 750 ms of quiet line, longer than the 500 ms
        // response timeout, so the connection is still up only if the requests were answered.
        long deadline = System.currentTimeMillis() + 10000;
        while (server.getAliveRequests() < 3 && !events.contains(SessionController.Event.CONNECTION_DOWN)
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(server.getAliveRequests() >= 3);
        assertTrue(platform.isConnected(CompositeId.getNullId()));
        assertFalse(events.contains(SessionController.Event.CONNECTION_DOWN));
    }

    @Test
    public void closedPortReportsConnectionFailure() throws Exception {
        // Binding port 0 and closing at once leaves a port with, most likely, no listener, so the
        // connect is refused.
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        connect(localhost(port));

        assertEquals(SessionPlatform.ConnectionStatus.CONNECTION_FAILURE, results.poll(10, TimeUnit.SECONDS));
        // The failed start also ends in a CONNECTION_TERMINATED event.
        assertTrue(events.contains(SessionController.Event.CONNECTION_TERMINATED));
    }

    @Test
    public void reconnectAfterFirstSetupResetsFailureCount() throws Exception {
        // The channel ids the proxy hands out; both stay fixed for the whole test.
        final CompositeId.IntId id = new CompositeId.IntId(0);
        final CompositeId channel = new CompositeId(id);
        // One-element arrays give the anonymous handler mutable slots: the listener captured from
        // startPlatform and the protocol mode written by setProtocolMode.
        final Connection.ConnectionListener[] listener = new Connection.ConnectionListener[1];
        final SessionPlatform.ProtocolMode[] mode = { SessionPlatform.ProtocolMode.PROTOCOL_NOT_SELECTED };
        // A SessionPlatform whose startPlatform only records the connection listener, so the test
        // fires connection events by hand. Methods not handled above, setProtocolMode included,
        // return 0 if their return type is int and null otherwise.
        SessionPlatform fake = (SessionPlatform) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { SessionPlatform.class }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                if (name.equals("getPlatformIds")) {
                    return Collections.singletonList(id);
                }
                if (name.equals("startPlatform")) {
                    listener[0] = (Connection.ConnectionListener) args[1];
                    return 0;
                }
                if (name.equals("getChannel")) {
                    return channel;
                }
                if (name.equals("getProperties")) {
                    return new ConnectionOptions();
                }
                if (name.equals("getProtocolMode")) {
                    return mode[0];
                }
                if (name.equals("setProtocolMode")) {
                    mode[0] = (SessionPlatform.ProtocolMode) args[0];
                }
                return method.getReturnType() == int.class ? (Object) 0 : null;
            }
        });
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Two attempts allowed, no reconnect delay.
        PlatformController reconnecting = new PlatformController(fake, null, executor, 0, 0, true, 2, 1);
        assertEquals(0, reconnecting.start(new SessionController.EventHandler() {
            public int onConnectionStatus(SessionPlatform.ConnectionStatus status, CompositeId cid) {
                return 0;
            }
        }, new SessionController.StatusListener() {
            public void onEvent(CompositeId cid, SessionController.Event state) {
                events.add(state);
            }
        }));
        // The first connection comes up.
        listener[0].onEvent(Connection.ConnectionEvent.EVENT_CONNECTED, SessionPlatform.ConnectionStatus.SUCCESS);
        // An empty task run on the single-thread executor and waited on with get finishes only
        // after every task submitted before it, so work queued by the connect event is done.
        executor.submit(new Callable<Void>() {
            public Void call() {
                return null;
            }
        }).get();
        // Each time the connection drops, one reconnect fails and the next one succeeds.
        for (int i = 0; i < 3; i++) {
            listener[0].onEvent(Connection.ConnectionEvent.EVENT_TERMINATED,
                    SessionPlatform.ConnectionStatus.SESSION_IO_ERROR);
            listener[0].onEvent(Connection.ConnectionEvent.EVENT_FAILED,
                    SessionPlatform.ConnectionStatus.CONNECTION_FAILURE);
            // Checked after each failure: with two attempts allowed, failures from earlier rounds
            // must not count toward the limit once a connect has succeeded in between.
            assertFalse(events.contains(SessionController.Event.CONNECTION_TERMINATED));
            listener[0].onEvent(Connection.ConnectionEvent.EVENT_CONNECTED, SessionPlatform.ConnectionStatus.SUCCESS);
        }
        // Only the executor needs stopping here; the controller, dispatcher and server fields stay
        // unset, so tearDown has nothing else to do.
        executor.shutdown();
    }

    /**
     * Builds a frame from the header, whose sequence number field carries the payload length, then
     * the payload, then as many zero bytes as the header's element count.
     */
    private static ByteBuffer v1Message(int type, byte[] payload) throws Exception {
        ProtocolMessage header = new ProtocolMessage(type, 0);
        header.setSequenceNumber(payload.length);
        ChunkedByteOutput out = new ChunkedByteOutput();
        header.writeTo(out);
        out.write(payload);
        out.write(new byte[header.getElementCount()]);
        return ByteBuffer.wrap(BerCodec.toBytes(out));
    }

    @Test
    public void v1PeerThatSpeaksFirstIsReportedOnceAsSuccess() throws Exception {
        // The Channel stores the last read callback, so the test delivers incoming bytes by
        // calling onRead itself; writes report success without sending anything, and both
        // addresses are null.
        final Channel.ReadCallback[] reader = new Channel.ReadCallback[1];
        Channel channel = new Channel() {
            public void close() {
            }
            public ReadResult read(int length, ReadCallback callback) {
                reader[0] = callback;
                return ReadResult.SUCCESS;
            }
            public ReadResult readWithTimeout(int length, long timeout, ReadCallback callback) {
                reader[0] = callback;
                return ReadResult.SUCCESS;
            }
            public WriteResult write(ByteBuffer[] buffers, WriteCallback callback) {
                return WriteResult.SUCCESS;
            }
            public WriteResult writeWithTimeout(ByteBuffer[] buffers, WriteCallback callback, int limit) {
                return WriteResult.SUCCESS;
            }
            public InetSocketAddress getLocalAddress() {
                return null;
            }
            public InetSocketAddress getRemoteAddress() {
                return null;
            }
        };
        // Every status the negotiator reports, in order.
        final List<ClientSessionNegotiator.NegotiationStatus> told =
                new ArrayList<ClientSessionNegotiator.NegotiationStatus>();
        ClientSessionNegotiator negotiator = new ClientSessionNegotiator(channel,
                new ClientSessionNegotiator.NegotiationListener() {
                    public void onNegotiationStatus(ClientSessionNegotiator.NegotiationStatus status,
                            ClientSessionNegotiator negotiator, ConnectionOptions features) {
                        told.add(status);
                    }
                }, new ShortQuad(3, 0, 0, 0), ProcessType.DESKTOP, "", 1000, "test");
        // Zero means negotiation started, and by then a read has been issued, since reader[0] is
        // used next.
        assertEquals(0, negotiator.start());
        // The peer speaks first, with an empty-payload message before the grant.
        reader[0].onRead(Channel.ReadResult.SUCCESS, new Channel.ReadCallback.ReadInfo(),
                v1Message(984, new byte[0]));
        // The second message's body is a BER-encoded TimestampedPayload holding this string.
        TimestampedPayload grant = new TimestampedPayload();
        grant.setPayloadString("APIPLUS_SUPPORTED:1\r\n");
        ChunkedByteOutput body = new ChunkedByteOutput();
        grant.encode(body);
        reader[0].onRead(Channel.ReadResult.SUCCESS, new Channel.ReadCallback.ReadInfo(),
                v1Message(952, BerCodec.toBytes(body)));
        // Comparing the whole list catches both a missing report and a duplicate SUCCESS.
        assertEquals(Arrays.asList(ClientSessionNegotiator.NegotiationStatus.SUCCESS), told);
    }

    @Test
    public void failedQueuedWriteClosesChannel() throws Exception {
        // A real loopback connection; the test keeps the accepted end so that it can reset it
        // later.
        ServerSocket peer = new ServerSocket(0);
        SocketChannel socket = SocketChannel.open(new InetSocketAddress("localhost", peer.getLocalPort()));
        Socket accepted = peer.accept();
        dispatcher = new TimerEventManager();
        dispatcher.enable();
        // The channel writes through the same dispatcher that tearDown shuts down.
        CbSocketChannel channel = new CbSocketChannel(socket, dispatcher, Integer.MAX_VALUE);
        // More than the socket buffers hold, so the rest waits in the write queue.
        assertEquals(Channel.WriteResult.SUCCESS,
                channel.write(new ByteBuffer[] { ByteBuffer.allocate(64 << 20) }, null));
        // The peer resets the connection.
        accepted.setSoLinger(true, 0);
        // With linger on and a zero timeout, this close aborts the connection with a TCP reset
        // rather than an orderly close.
        accepted.close();
        peer.close();
        // Keeps writing one byte until the channel reports CLOSED or 5 seconds pass, since writes
        // made just after the reset may still return SUCCESS.
        ByteBuffer[] one = { ByteBuffer.allocate(1) };
        long deadline = System.currentTimeMillis() + 5000;
        while (channel.write(one, null) != Channel.WriteResult.CLOSED
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(Channel.WriteResult.CLOSED, channel.write(one, null));
    }

    @Test
    public void dispatcherCallsAfterShutdownAreHarmless() throws Exception {
        // The dispatcher is shut down before any use, as a session's dispatcher can be when a
        // channel closes late.
        TimerEventManager stopped = new TimerEventManager();
        stopped.enable();
        stopped.shutdown();
        SocketChannel socket = SocketChannel.open();
        // A channel closed after the session's dispatcher stopped.
        stopped.deregister(stopped.register(socket, null));
        socket.close();
    }
}
