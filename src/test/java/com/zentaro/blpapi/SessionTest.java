package com.zentaro.blpapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zentaro.blpapi.stub.StandInServer;

import java.io.StringWriter;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Starting and stopping a Session and opening services, as a program would, against the server
 * stand-in on a free localhost port.
 */
public class SessionTest {

    private StandInServer server;
    private Session session;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0);
        Thread t = new Thread(server);
        t.setDaemon(true);
        t.start();
    }

    @After
    public void tearDown() throws Exception {
        if (session != null) {
            session.stop();
        }
        server.close();
    }

    private static SessionOptions options(int port) {
        SessionOptions options = new SessionOptions();
        options.setServerHost("localhost");
        options.setServerPort(port);
        return options;
    }

    /** Reads events until a message of the given type; fails on running out of events. */
    private Message await(String messageType) throws InterruptedException {
        while (true) {
            Event event = session.nextEvent(10000);
            // A TIMEOUT event means 10 s passed without the message, so the test fails instead of
            // looping forever. Messages of other types are passed over.
            assertTrue("no " + messageType, event.eventType() != Event.EventType.TIMEOUT);
            for (Message message : event) {
                if (message.messageType().toString().equals(messageType)) {
                    return message;
                }
            }
        }
    }

    @Test
    public void startGivesSessionStarted() throws Exception {
        session = new Session(options(server.getPort()));
        assertTrue(session.start());
        await("SessionStarted");
    }

    @Test
    public void openServiceGivesAServiceWithItsSchema() throws Exception {
        session = new Session(options(server.getPort()));
        session.start();
        assertTrue(session.openService("//blp/refdata"));
        assertEquals("//blp/refdata", await("ServiceOpened").getElementAsString("serviceName"));

        Service service = session.getService("//blp/refdata");
        assertEquals(1, service.numOperations());
        Operation operation = service.getOperation("ReferenceDataRequest");
        assertEquals("securities",
                operation.requestDefinition().typeDefinition().getElementDefinition(0).name().toString());
        StringWriter printed = new StringWriter();
        // print writes the service's schema text, which must name the response type.
        service.print(printed);
        assertTrue(printed.toString(), printed.toString().contains("ReferenceDataResponse"));
    }

    @Test
    public void unknownServiceGivesServiceOpenFailure() throws Exception {
        session = new Session(options(server.getPort()));
        session.start();
        // openService returns false for an unknown name, yet a ServiceOpenFailure naming the
        // service still arrives as an event.
        assertFalse(session.openService("//blp/nosuchservice"));
        Message failure = await("ServiceOpenFailure");
        assertEquals("//blp/nosuchservice", failure.getElementAsString("serviceName"));
    }

    @Test
    public void stopGivesSessionTerminated() throws Exception {
        session = new Session(options(server.getPort()));
        session.start();
        await("SessionStarted");
        session.stop();
        await("SessionTerminated");
        // The session is already stopped, so tearDown skips it.
        session = null;
    }

    @Test
    public void asynchronousSessionReportsThroughItsHandler() throws Exception {
        final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();
        // The handler may run on a thread other than the test's, so it only adds type names to a
        // thread-safe queue that the test thread polls.
        session = new Session(options(server.getPort()), new EventHandler() {
            public void processEvent(Event event, Session source) {
                for (Message message : event) {
                    seen.add(message.messageType().toString());
                }
            }
        });
        session.startAsync();
        // SessionConnectionUp may arrive before SessionStarted and is skipped; any other first
        // message fails.
        assertEquals("SessionStarted", next(seen, "SessionConnectionUp"));
        session.openServiceAsync("//blp/refdata");
        assertEquals("ServiceOpened", next(seen));
        session.openServiceAsync("//blp/nosuchservice");
        assertEquals("ServiceOpenFailure", next(seen));
        // ASYNC returns without waiting, and the termination is then seen through the handler.
        session.stop(AbstractSession.StopOption.ASYNC);
        assertEquals("SessionTerminated", next(seen, "SessionConnectionDown"));
        session = null;
    }

    /** The next message type, passing over the ones named. */
    private static String next(BlockingQueue<String> seen, String... skipped) throws InterruptedException {
        while (true) {
            // poll returns null after 10 s, which fails on assertNotNull instead of blocking
            // forever.
            String type = seen.poll(10, TimeUnit.SECONDS);
            assertNotNull(type);
            // Skipped names are dropped and reading goes on; the first name not in the list is
            // returned.
            if (!java.util.Arrays.asList(skipped).contains(type)) {
                return type;
            }
        }
    }

    @Test
    public void nothingListeningGivesSessionStartupFailure() throws Exception {
        // Binding port 0 picks a free port, and closing the socket leaves that port with nothing
        // listening.
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        session = new Session(options(port));
        // start returns false when it cannot connect, and a SessionStartupFailure is still queued.
        assertFalse(session.start());
        await("SessionStartupFailure");
        session = null;
    }
}
