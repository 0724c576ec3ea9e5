package com.zentaro.blpapi;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Ties a request, subscription or service open to the messages it produces. A CorrelationID made
 * with the no-argument constructor holds a number unique in this process; one made from an object
 * compares through that object's equals and hashCode.
 */
public class CorrelationID {
    /**
     * Starts at 1, so generated ids never take the 0 that object ids hold.
     */
    private static final AtomicLong nextValue = new AtomicLong(1);

    private final long value;
    private final Object object;

    public CorrelationID() {
        this.value = nextValue.getAndIncrement();
        this.object = null;
    }

    /**
     * A null object gives an id with value 0. isObject reports false for it, and it equals every
     * other such id.
     */
    public CorrelationID(Object object) {
        this.value = 0;
        this.object = object;
    }

    public boolean isObject() {
        return object != null;
    }

    public Object object() {
        return object;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CorrelationID)) {
            return false;
        }
        CorrelationID that = (CorrelationID) other;
        return object == null ? that.object == null && value == that.value
                : object.equals(that.object);
    }

    @Override
    public int hashCode() {
        // Folds the two halves of the long, as Long.hashCode does.
        return object == null ? (int) (value ^ (value >>> 32)) : object.hashCode();
    }

    @Override
    public String toString() {
        return object == null ? "[ valueType=AUTOGEN value=" + value + " ]"
                : "[ valueType=POINTER object=" + object + " ]";
    }
}
