/*
 * Identifies something by an integer key plus a generation, so reusing a key with a new generation
 * gives an unequal id. Equality and hashing use only the key's int value and the generation, so
 * separate IntId objects with the same value match.
 */
package com.zentaro.blpapi.impl;

import java.util.concurrent.atomic.AtomicInteger;

public class CompositeId {
    public static class IntId {
        final int value;

        public IntId(int id) {
            this.value = id;
        }

        int id() { return value; }

        @Override
        public String toString() { return Integer.toString(this.value); }
    }

    // A non-existent instance of CompositeId
    private static final CompositeId NULL_ID = new CompositeId(new IntId(-1), 0);
    /**
     * Shared by all instances. The one-argument constructor takes the next value, so generations
     * start at 1 and differ on each call.
     */
    private static AtomicInteger sequenceCounter = new AtomicInteger(0);
    private final IntId   key;
    private final int     generation;

    public CompositeId(IntId key, int generation) {
        assert key != null;
        this.key         = key;
        this.generation  = generation;
    }

    public CompositeId(IntId key) {
        this.key = key;
        this.generation = sequenceCounter.incrementAndGet();
    }

    public static CompositeId getNullId() {
        return NULL_ID;
    }

    public int getGeneration() {
        return generation;
    }

    public IntId getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "[" + this.key.toString() + "/" + this.generation + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof CompositeId))
            return false;

        CompositeId compositeId = (CompositeId) obj;
        return     this.key.id() == compositeId.key.id()
                && this.generation == compositeId.generation;
    }

    @Override
    public int hashCode() {
        // Uses the same two values as equals, so equal ids hash alike.
        return 17 * this.generation
             ^ (this.key.id() + 31) * 1031;
    }
}
