package com.zentaro.blpapi.impl;

import java.nio.ByteBuffer;

/**
 * Frames one log record for the log file: a 4-byte big-endian length, then the record, so a
 * reader can split the file back into records.
 */
final class Framing {

    private Framing() {
    }

    static byte[] frame(byte[] record) {
        // ByteBuffer writes big-endian by default. For example, a 3-byte record becomes 7 bytes:
        // 00 00 00 03 followed by the record.
        return ByteBuffer.allocate(4 + record.length)
                .putInt(record.length)
                .put(record)
                .array();
    }
}
