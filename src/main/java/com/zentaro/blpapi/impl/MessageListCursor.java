/*
 * Walks a list of events by index. The size is fixed at construction, so a null list behaves as
 * empty. next advances first and then reports validity, and current asserts that the cursor is
 * still valid.
 */
package com.zentaro.blpapi.impl;

import java.util.ArrayList;

public class MessageListCursor implements SubscriptionIterator {
    private final ArrayList<EventImpl> messages;
    private final int size;
    private int index;

    public MessageListCursor(ArrayList<EventImpl> messages) {
        this.messages = messages;
        this.index = 0;
        this.size = messages != null ? messages.size() : 0;
    }

    @Override
    public boolean isValid() {
        return index < size;
    }

    @Override
    public boolean next() {
        return ++index < size;
    }

    @Override
    public EventImpl current() {
        assert isValid();

        return messages.get(index);
    }
}
