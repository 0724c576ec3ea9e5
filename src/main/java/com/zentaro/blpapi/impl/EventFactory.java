/*
 * Builds the event objects that callers receive. Each factory method picks one concrete event
 * class and fixes its event type or response definition, so callers never construct those classes
 * directly. Message events wrap a schema or request message together with the raw buffer. Response
 * events also carry a correlation ID. Batch events wrap a list of events that were built earlier.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.logging.Logger;

public final class EventFactory {
    
    final static Logger logger = LoggerFactory.getLogger("blpapi.EventFactory");
    
    /**
     * Created once when the class loads. getTimeoutEvent returns this same instance every time, so
     * callers do not get a fresh object per call.
     */
    private static final EventBase timeoutEvent = new TimeoutEvent();

    static final public EventBase createSubscriptionDataEvent(
                                                              SchemaMap msg,
                                                              boolean copy,
                                                              ByteBuffer buf) {
        return new MessageEvent(
                                Event.EventType.SUBSCRIPTION_DATA,
                                msg,
                                copy,
                                buf);
    }

    static final public EventBase createAdminEvent(
                                                   SchemaMap msg,
                                                   boolean copy,
                                                   ByteBuffer buf) {
        return new MessageEvent(
                                Event.EventType.ADMIN,
                                msg,
                                copy,
                                buf);
    }

    static final public EventBase createResponseEvent(
                                                      Event.EventType eventType,
                                                      CorrelationID cid,
                                                      RequestMessage msg,
                                                      ByteBuffer buf) {
        return new AdhocResponseEvent(eventType, cid, msg, buf);
    }

    /**
     * The response definition is looked up on the request message by eventId. The final argument
     * is a fixed false, where createMessageEvent passes the operation's own flag.
     */
    static final public EventBase createIndexedMessageEvent(
                                                            Event.EventType eventType,
                                                            CorrelationID cid,
                                                            RequestMessage msg,
                                                            ByteBuffer buf,
                                                            int eventId) {
        return new BerResponseEvent(
                                    eventType,
                                    cid,
                                    msg,
                                    buf,
                                    msg.findEventDefinitionById(eventId),
                                    false);
    }
    
    /**
     * Unlike createIndexedMessageEvent, this takes the definition from the operation, and the
     * final flag comes from op.hasResponseDefinitions().
     */
    static final public EventBase createMessageEvent(
                                                     Event.EventType eventType,
                                                     CorrelationID cid,
                                                     RequestMessage msg,
                                                     ByteBuffer buf,
                                                     OperationImpl op) {
        return new BerResponseEvent(
                                    eventType,
                                    cid,
                                    msg,
                                    buf,
                                    op.getResponseBaseDefinition(),
                                    op.hasResponseDefinitions());
    }

    static final public EventBase createBatchEvent(
                                                   Event.EventType eventType,
                                                   ArrayList<EventImpl> list) {
        return new MessageListEvent(eventType, list);
    }

    /**
     * Returns null when item is null. Otherwise it returns a batch event holding exactly one
     * element, built through createBatchEvent, so single and batch events share one event class.
     */
    static final public EventBase createSingleItemEvent(
                                                        Event.EventType eventType,
                                                        EventImpl item) {
        EventBase rv = null;
        if (item != null) {
            // The capacity is one because the list only ever holds the single item.
            ArrayList<EventImpl> items = new ArrayList<EventImpl>(1);
            items.add(item);
            rv = createBatchEvent(eventType, items);
        }
        return rv;
    }

    static final public EventBase getTimeoutEvent() {
        return timeoutEvent;
    }
}
