/*
 * Serializes a header integer and then an optional raw payload after the fields that
 * TypedIdentifier writes.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;

public class ByteDataMessage extends TypedIdentifier {

    private int                     headerValue;
    private byte[]                  payload;

    public ByteDataMessage(int headerValue, byte[] payload) {
        // The second argument is 1 plus the payload length divided by 4, rounded down: a 10-byte
        // payload gives 3 and a null payload gives 1.
        super(4, 1 + (payload != null ? payload.length / 4 : 0));
        this.headerValue = headerValue;
        this.payload = payload;
    }

    @Override
    public void writeTo(ChunkedByteOutput output) throws IOException {
        super.writeTo(output);
        output.writeInt(headerValue);
        synchronized (this) {
            byte[] buf = payload;
            if (buf != null) {
                output.writeBytes(buf);
            }
        }
    }
}
