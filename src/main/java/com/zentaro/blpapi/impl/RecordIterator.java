/*
 * Walks fixed-format records within a BER input up to a total byte length. Each record has a
 * 40-byte header (length, flags and type as ints, then 28 padding bytes) followed by a payload of
 * that length. The constructor reads the first record and next() reads each following one. The
 * iterator turns invalid for good once the total length is reached, a payload is shorter than its
 * stated length, or reading fails.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.nio.ByteBuffer;

public class RecordIterator {
    private BerInput stream;
    private int type;
    private int length;
    private int flags;
    private ByteBuffer payload;
    private boolean valid = true;
    private int totalLength;
    private int bytesRead;

    public RecordIterator(BerInput s, int len) {
        stream = s;
        totalLength = len;
        bytesRead = 0;
        readRecord();
    }

    public boolean isValid() {
        return valid;
    }

    public boolean next() {
        if (!valid) {
            return false;
        }
        return readRecord();
    }

    public int getType() {
        return type;
    }

    public ByteBuffer getPayload() {
        return payload;
    }

    private boolean readRecord() {
        if (!valid) {
            return false;
        }

        try {
            // check length
            if (bytesRead >= totalLength) {
                valid = false;
                return false;
            }
            length = stream.readInt();
            flags = stream.readInt();
            type = stream.readInt();
            // skip paddings
            stream.skip(28L);
            // Three 4-byte ints plus 28 padding bytes make the 40-byte record header.
            bytesRead += 40;
            if (stream.available() >= length) {
                // The payload is a slice limited to the record's length, and the stream then skips
                // past it. A 100-byte payload advances bytesRead by 140 in total.
                payload = stream.getByteBuffer().slice();
                payload.limit(length);
                stream.skip(length);
                bytesRead += length;
            }
            else {
                // On a short payload, the payload from the previous record is left in place, but
                // isValid() reports false.
                valid = false;
            }
        }
        catch (IOException e) {
            valid = false;
        }
        return valid;
    }
}
