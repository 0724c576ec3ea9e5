/*
 * Checks that an event handed to the session event manager's normal callback reaches the user
 * handler unchanged, on a thread of the dispatcher pool rather than the caller's.
 */
package com.zentaro.blpapi.impl;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zentaro.blpapi.Event;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class SessionEventManagerTest {

    @Test
    public void eventsReachTheHandlerOnADispatcherThread() throws Exception {
        // A pool of two threads, started before the manager that dispatches on it.
        ThreadPoolEventDispatcher dispatcher = new ThreadPoolEventDispatcher(2);
        assertTrue(dispatcher.start());
        final AtomicReference<Event> received = new AtomicReference<Event>();
        final AtomicReference<Thread> thread = new AtomicReference<Thread>();
        final CountDownLatch done = new CountDownLatch(1);
        SessionImpl.EventHandler handler = new SessionImpl.EventHandler() {
            public void processEvent(Event event) {
                received.set(event);
                thread.set(Thread.currentThread());
                done.countDown();
            }
        };
        SessionEventManager manager = new SessionEventManager(handler, dispatcher,
                new SessionParameters(), EventFactoryRegistry.getAdminSchema().getSession(), 1);
        assertTrue(manager.start());

        // An empty batch is enough, since only the identity of the event is checked.
        EventBase event = EventFactory.createBatchEvent(Event.EventType.SUBSCRIPTION_STATUS,
                new ArrayList<EventImpl>());
        manager.getNormalEventCallback().dispatch(event);

        // The latch bounds the wait at 5 seconds and makes the handler's writes visible to this
        // thread.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertSame(event, received.get());
        assertNotSame(Thread.currentThread(), thread.get());
        // Drains the dispatcher in SYNC mode before the test returns.
        dispatcher.drain(TaskExecutor.ExecutionMode.SYNC);
    }
}
