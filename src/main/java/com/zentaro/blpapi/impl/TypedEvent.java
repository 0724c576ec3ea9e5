package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Event;

/**
 * This is an abstract base class that implements type-specific methods
 * in the {@link com.zentaro.blpapi.Event} interface.
 */
abstract class TypedEvent extends EventBase {

    private final Event.EventType type; // value to return from eventType()

    /**
     * Construct the object of the specified type.
     * @param type type to return from eventType()
     */
    public TypedEvent(Event.EventType type) {
        this.type = type;
    }

    /**
     * Return the type of this event.
     * @return the type of this event
     */
    @Override
    public Event.EventType eventType() {
        return this.type;
    }
}
