/*
 * Keeps pending requests in FIFO order behind one monitor, bounded by a capacity that offer
 * enforces and a forced enqueue can exceed. poll takes from the head, and remove drops a request
 * by message id. PendingRequest bundles the id, the handler for its response, the protocol message
 * and its payload buffers.
 */
package com.zentaro.blpapi.impl;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.NoSuchElementException;

public class RequestQueue {
    /**
     * The fields are public and mutable; only the id is checked, by an assertion, so the handler,
     * message and payload can be null.
     */
    public static class PendingRequest {
        public PendingRequest(
                AbstractEventSender.MessageId id,
                SessionPlatform.ResponseHandler handler,
                ProtocolMessage msg, 
                ByteBuffer[] frgmt) {
            assert id != null;

            requestId = id;
            responseHandler = handler;
            target= msg;
            payload = frgmt;
        }

        public AbstractEventSender.MessageId requestId;
        public SessionPlatform.ResponseHandler responseHandler;
        public ProtocolMessage target;
        public ByteBuffer[] payload;
    }

    private LinkedList<PendingRequest> queue;
    /**
     * Compared with the queue size on each offer: with capacity 2 and two requests queued, offer
     * returns -1. A capacity of 0 or less makes every offer fail.
     */
    private int                        capacity;

    /**
     * @param capacity
     */
    public RequestQueue(int capacity) {
        queue = new LinkedList<PendingRequest>();
        this.capacity = capacity;
    }

    /**
     * @param request
     * @return 0 if queued, -1 if the queue is full
     */
    public int offer(PendingRequest request) {
        synchronized(this) {
            if (queue.size() >= capacity) {
                return -1;
            }
            queue.addLast(request);
        }
        return 0;
    }

    /**
     * @param request
     * @param force queue the request even if the queue is full
     * @return 0 if queued, -1 if the queue is full
     */
    public int enqueue(PendingRequest request, boolean force) {
        // Forcing skips the capacity check, so the size can exceed capacity, and later offers then
        // fail until polls bring it back below.
        if (!force) return offer(request);

        synchronized(this) {
            queue.addLast(request);
        }
        return 0;
    }

    /**
     * @return headOfQueue or null
     */
    public PendingRequest poll() {
        synchronized(this) {
            try {
                // An empty queue returns null rather than throwing.
                if (queue.size() == 0) {
                    return null;
                }
                return queue.removeFirst();
            } catch (NoSuchElementException cause) {
                return null;
            }
        }
    }

    /**
     * @param requestIdToRemove
     * @return true if removed
     */
    public boolean remove(final AbstractEventSender.MessageId requestIdToRemove) {
        synchronized(this) {
            for (PendingRequest pr : queue) {
                // Only the first request with an equal id is removed; later requests with the same
                // id stay queued.
                if (pr.requestId.equals(requestIdToRemove)) {
                    return queue.remove(pr);
                }
            }
        }
        return false;
    }

}
