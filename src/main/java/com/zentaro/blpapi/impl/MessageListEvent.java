/*
 * An event of a given type over a list of messages. It is valid only when the list is not null,
 * and its iterator walks that same list, so addMessage, which needs a valid event, adds to what
 * the cursor sees.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Event;

import java.util.ArrayList;

final class MessageListEvent extends TypedEvent {

    private final boolean valid;
    private final ArrayList<EventImpl> messages;

    public MessageListEvent(Event.EventType t, ArrayList<EventImpl> m) {
        super(t);
        valid = m != null;
        this.messages = m;
    }

    public boolean isValid() {
        return valid;
    }

    public SubscriptionIterator createIterator() {
        return new MessageListCursor(messages);
    }

    public void addMessage(EventImpl msg) {
        messages.add(msg);
    }
}
