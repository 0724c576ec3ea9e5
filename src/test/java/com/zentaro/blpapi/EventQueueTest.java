/*
 * Exercises EventQueue on its own, without a session or server. Events are pushed in through
 * getImpl().dispatch and read back with nextEvent, nextEvent with a timeout, and tryNextEvent. The
 * tests check arrival order, the non-blocking empty case and the TIMEOUT event on expiry.
 */
package com.zentaro.blpapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zentaro.blpapi.impl.EventBase;
import com.zentaro.blpapi.impl.EventFactory;
import com.zentaro.blpapi.impl.EventImpl;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class EventQueueTest {

    private static EventBase statusEvent(Event.EventType type) {
        // A batch event of the given type built from an empty list, enough to check by identity
        // what comes out of the queue.
        return EventFactory.createBatchEvent(type, new ArrayList<EventImpl>());
    }

    @Test
    public void eventsComeBackInOrderOfDispatch() throws Exception {
        EventQueue queue = new EventQueue();
        EventBase first = statusEvent(Event.EventType.SESSION_STATUS);
        EventBase second = statusEvent(Event.EventType.SERVICE_STATUS);
        queue.getImpl().dispatch(first);
        queue.getImpl().dispatch(second);

        assertSame(first, queue.nextEvent());
        assertSame(second, queue.nextEvent(1000));
    }

    @Test
    public void tryNextEventDoesNotWait() {
        EventQueue queue = new EventQueue();
        assertNull(queue.tryNextEvent());

        EventBase event = statusEvent(Event.EventType.REQUEST_STATUS);
        queue.getImpl().dispatch(event);
        assertSame(event, queue.tryNextEvent());
        assertNull(queue.tryNextEvent());
    }

    @Test
    public void expiredTimeoutGivesTimeoutEvent() throws Exception {
        EventQueue queue = new EventQueue();
        long start = System.nanoTime();
        Event event = queue.nextEvent(50);
        long waitedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);

        assertEquals(Event.EventType.TIMEOUT, event.eventType());
        assertFalse(event.messageIterator().hasNext());
        // The bound is 40 ms for a 50 ms timeout, so a wait that ends slightly early still passes.
        assertTrue(waitedMillis >= 40);
    }
}
