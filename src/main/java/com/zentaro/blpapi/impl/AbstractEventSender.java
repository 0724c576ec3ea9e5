/*
 * Base for event senders. It defines the MessageId key type and the EventCallback hook, and leaves
 * resending and stopping to subclasses. Its two sendEvent overloads forward to sendRequest with
 * the same three trailing arguments.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractEventSender implements EventSender {

    /**
     * Callback handed to sendEvent; an implementation receives the request status together with a
     * message header and its byte buffer.
     */
    public static interface EventCallback {
        public void onMessage(SessionPlatform.RequestStatus requestStatus,
                              ProtocolMessage msgHdr, ByteBuffer buffer);
    }

    /**
     * Identifier ordered, hashed and compared only by its long value, so two instances with the
     * same value are interchangeable as map keys.
     */
    public static class MessageId implements Comparable<MessageId> {

        private final long value;

        /**
         * Static and atomic, so it is shared by every caller and concurrent nextId calls get
         * distinct values; the first id issued is 1.
         */
        private static final AtomicLong counter = new AtomicLong(0);

        private MessageId(long value, int reserved) {
            this.value = value;
        }

        public static MessageId fromMessage(ProtocolMessage msgHdr) {
            return new MessageId(msgHdr.getEncodedValue(), 0);
        }

        public static MessageId nextId() {
            return new MessageId(counter.incrementAndGet(), 0);
        }

        public long get() {
            return value;
        }

        @Override
        public int hashCode() {
            // Folds the high 32 bits into the low ones, the same mix Long.hashCode uses, which
            // keeps it consistent with equals.
            return (int)(value ^ (value >>> 32));
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof MessageId) {
                return value == ((MessageId)obj).value;
            }
            return false;
        }

        @Override
        public String toString() {
            return Long.toString(value);
        }

        /**
         * Compares explicitly instead of subtracting, so values far apart can't overflow the sign
         * of the result.
         */
        public int compareTo(MessageId o) {
            return value < o.value ? -1 : (value == o.value ? 0 : 1);
        }
    }

    /**
     * Sends again the pending requests that can be resent, after a failover.
     */
    public abstract void resendRequests();

    public abstract void stop();

    public void sendEvent(EventCallback callback, RequestContext rc,
                          Resettable protocolSession,
                          CorrelationID otherCid, short msgtype,
                          long otherCode, RecordMessage event,
                          RecordMessage oldEvent,
                          List<TypedIdentifier> fieldErrors) {
        sendRequest(callback, rc, protocolSession, otherCid, msgtype, otherCode,
                  event, oldEvent, fieldErrors, true, true, 0L);
    }

    public void sendEvent(EventCallback callback, RequestContext rc,
                          Resettable protocolSession,
                          CorrelationID otherCid, RequestMessage otherMsgHdr,
                          OperationImpl operation, short msgtype,
                          long otherCode, RecordMessage event,
                          RecordMessage oldEvent,
                          List<TypedIdentifier> fieldErrors) {
        sendRequest(callback, rc, protocolSession, otherCid, 
                            otherMsgHdr, operation, msgtype, otherCode,
                            event, oldEvent, fieldErrors, true, true, 0L);
    }
}
