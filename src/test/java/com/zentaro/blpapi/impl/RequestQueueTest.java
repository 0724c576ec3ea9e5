package com.zentaro.blpapi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The pending-request queue holds at most maxPendingRequests requests; a full queue refuses more,
 * which the session reports as a request queue overflow.
 */
public class RequestQueueTest {

    private static RequestQueue.PendingRequest request() {
        return new RequestQueue.PendingRequest(
                AbstractEventSender.MessageId.nextId(), null, null, null);
    }

    @Test
    public void fullQueueRefusesUnlessForced() {
        // With capacity 2, the offer and the unforced enqueue fill the queue, so the next two are
        // refused with -1, while a forced enqueue still gets in past the limit.
        RequestQueue queue = new RequestQueue(2);
        RequestQueue.PendingRequest first = request();
        assertEquals(0, queue.offer(first));
        assertEquals(0, queue.enqueue(request(), false));
        assertEquals(-1, queue.offer(request()));
        assertEquals(-1, queue.enqueue(request(), false));
        assertEquals(0, queue.enqueue(request(), true));
        // The head is still the first request offered, so forcing did not put a request ahead of
        // it.
        assertSame(first, queue.poll());
    }
}
