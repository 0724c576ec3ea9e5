package com.zentaro.blpapi;

import com.zentaro.blpapi.impl.ElementImpl;
import com.zentaro.blpapi.impl.ResponseEvent;
import com.zentaro.blpapi.impl.TopicImpl;
import com.zentaro.blpapi.impl.TopicMessageAppender;

/**
 * Fills an event a provider session sends: appends messages on topics to a publish event (from
 * Service.createPublishEvent()), or sets the response of a response event (from
 * Service.createResponseEvent()), and sets values in the message appended last.
 */
public class EventFormatter {

    private final Event event;
    /** The message values are set in; null until one is appended. */
    private ElementImpl message;

    public EventFormatter(Event event) {
        this.event = event;
    }

    /**
     * Appends a message of one of the service's event types on a topic the session created; the
     * event must be a publish event.
     */
    public void appendMessage(Name messageType, Topic topic) {
        // Unchecked cast. A non-publish event, or a topic not made by the library, throws
        // ClassCastException.
        TopicMessageAppender publishEvent = (TopicMessageAppender)event;
        publishEvent.appendMessage((TopicImpl)topic, messageType, null);
        // Later setElement calls go to this newest message, not to earlier ones.
        message = publishEvent.getLastMessage();
    }

    /**
     * Makes the response of a response event a response of the named operation.
     */
    public void appendResponse(Name operationName) {
        // An event not made as a response event throws ClassCastException here.
        ResponseEvent responseEvent = (ResponseEvent)event;
        responseEvent.setMessageType(operationName);
        message = responseEvent.getResponse().getRootElement();
    }

    /**
     * Must follow appendMessage or appendResponse. Until then message is null and this throws
     * NullPointerException.
     */
    public void setElement(Name name, double value) {
        message.setElement(name, value);
    }

    public void setElement(Name name, String value) {
        message.setElement(name, value);
    }
}
