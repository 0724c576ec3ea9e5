package com.zentaro.blpapi;

import com.zentaro.blpapi.impl.SubscriptionIterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the messages of an event over the event's message cursor. remove is not supported.
 */
public class MessageIterator implements Iterator<Message> {
    private final SubscriptionIterator cursor;

    /**
     * A null cursor gives an empty iteration.
     */
    public MessageIterator(SubscriptionIterator cursor) {
        this.cursor = cursor;
    }

    public boolean hasNext() {
        return cursor != null && cursor.isValid();
    }

    /**
     * The cursor already sits on the first message, so next reads the current message before
     * moving the cursor on.
     */
    public Message next() {
        // Throws rather than return null past the end, as Iterator requires.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Message message = cursor.current();
        // Moves only after current() is read, so the first message is not skipped.
        cursor.next();
        return message;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
