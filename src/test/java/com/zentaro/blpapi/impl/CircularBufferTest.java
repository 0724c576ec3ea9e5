/*
 * Checks that CircularBuffer entries already stored stay readable after a put far beyond them
 * makes the buffer grow.
 */
package com.zentaro.blpapi.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The sequence-numbered buffer that TickBufferCache keeps per topic.
 */
public class CircularBufferTest {

    @Test
    public void wrappedWindowKeepsEntriesWhenGrowingPastDouble() {
        CircularBuffer<String> buffer = new CircularBuffer<String>(1000, null, 8, "T", 0);
        // Five consecutive entries, 13 through 17, in a buffer of 8 slots.
        for (int seq = 13; seq <= 17; seq++) {
            buffer.put(seq, "v" + seq, 1, false);
        }
        // Grows from 8 to 25 slots.
        buffer.put(37, "v37", 1, false);
        // Each of 13 to 17 must still map to its own value after the growth.
        for (int seq = 13; seq <= 17; seq++) {
            assertEquals("v" + seq, buffer.get(seq));
        }
    }
}
