package com.zentaro.blpapi.impl;

import java.io.IOException;

/**
 * The API identity option (type 1045) of a resolve request: a run of unsigned 32-bit counters.
 * Counter 7 carries the user's uuid and counter 12 the application id. A shorter payload leaves
 * the missing counters at 0.
 */
public class ApiIdent {

    private static final int COUNTER_COUNT = 16;

    private final long[] counters = new long[COUNTER_COUNT];

    public void readFrom(BerInput input) throws IOException {
        // Stops after 16 counters or when fewer than 4 bytes remain. A trailing 1 to 3 bytes is
        // left unread, and so is anything after the 16th counter.
        for (int i = 0; i < COUNTER_COUNT && input.available() >= 4; i++) {
            // Each counter is held as an unsigned long. The getters cast back to int, so
            // 4294967295 reads as -1.
            counters[i] = ByteCodec.unsignedIntToLong(input.readInt());
        }
    }

    public int getCounter7() {
        return (int) counters[7];
    }

    public int getCounter12() {
        return (int) counters[12];
    }
}
