package com.zentaro.blpapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class ProviderSessionTest {

    /**
     * An asynchronous provider session hands its events to the ProviderEventHandler together with
     * itself; here the startup failure of a session with no server to reach.
     */
    @Test
    public void handlerReceivesEventsWithItsProviderSession() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        SessionOptions options = new SessionOptions();
        options.setServerHost("127.0.0.1");
        options.setServerPort(port);

        final AtomicReference<Event> event = new AtomicReference<Event>();
        final AtomicReference<ProviderSession> from = new AtomicReference<ProviderSession>();
        final CountDownLatch received = new CountDownLatch(1);
        ProviderSession session = new ProviderSession(options, new ProviderEventHandler() {
            public void processEvent(Event e, ProviderSession s) {
                if (event.compareAndSet(null, e)) {
                    from.set(s);
                    received.countDown();
                }
            }
        });
        session.startAsync();

        assertTrue(received.await(20, TimeUnit.SECONDS));
        assertSame(session, from.get());
        assertEquals(Event.EventType.SESSION_STATUS, event.get().eventType());
        assertEquals("SessionStartupFailure", event.get().iterator().next().messageType().toString());
        session.stop();
    }
}
