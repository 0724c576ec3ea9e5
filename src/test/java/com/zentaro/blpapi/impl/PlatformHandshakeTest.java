package com.zentaro.blpapi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zentaro.blpapi.SessionOptions;
import com.zentaro.blpapi.stub.StandInServer;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * The connection code as SessionImpl joins it: a ChannelGroup of PlatformConnections built from
 * the session parameters, driven by a PlatformController, against the server stand-in.
 */
public class PlatformHandshakeTest {

    private final BlockingQueue<SessionPlatform.ConnectionStatus> results =
            new LinkedBlockingQueue<SessionPlatform.ConnectionStatus>();
    private final List<SessionController.Event> events =
            new CopyOnWriteArrayList<SessionController.Event>();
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
        channelOptions.setMaxBurst(params.getMaxCorrelationIds());
        channelOptions.setMaxPendingRequests(params.getMaxPendingRequests());

        List<Connection.ChannelSettings> connections = new ArrayList<Connection.ChannelSettings>();
        for (SessionOptions.ServerAddress address : params.getServerAddresses()) {
            Connection.ChannelSettings connection = new Connection.ChannelSettings();
            connection.setServerAddress(address);
            connection.setConnectTimeout(params.getConnectTimeout());
            connection.setRetryTimeout(params.getKeepAliveResponseTimeout());
            connection.setMaxAttempts(1);
            connection.setPort(channelOptions.getPort());
            connection.setRetryInterval(channelOptions.getRetryInterval());
            connection.setKeepAlive(params.getKeepAliveRequestInterval());
            connections.add(connection);
        }

        dispatcher = new TimerEventManager();
        platform = new ChannelGroup(channelOptions, connections, dispatcher,
                new SessionPlatform.MessageFilter() {
                    public boolean accept(ProtocolMessage header, ByteBuffer payload, CompositeId id) {
                        return false;
                    }
                }, 1);
        // The third argument reaches ChannelGroup.startPlatform as the connect timeout.
        controller = new PlatformController(platform, dispatcher, params.getConnectTimeout(),
                params.getReconnectionInterval(), params.isAutoRestart(), params.numStartAttempts(), 1);

        dispatcher.enable();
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
        server = new StandInServer(0);
        Thread t = new Thread(server);
        t.setDaemon(true);
        t.start();
        SessionParameters params = localhost(server.getPort());
        // A keep-alive request after 250 ms without reads; an unanswered one ends the connection
        // after 500 ms.
        params.setKeepAliveRequestInterval(250);
        params.setKeepAliveResponseTimeout(500);
        connect(params);

        assertEquals(SessionPlatform.ConnectionStatus.SUCCESS, results.poll(10, TimeUnit.SECONDS));
        assertEquals(SessionPlatform.ProtocolMode.PROTOCOL_V3, platform.getProtocolMode());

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
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        connect(localhost(port));

        assertEquals(SessionPlatform.ConnectionStatus.CONNECTION_FAILURE, results.poll(10, TimeUnit.SECONDS));
        assertTrue(events.contains(SessionController.Event.CONNECTION_TERMINATED));
    }
}
