package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Option 22 of the keep-alive request (1280) and response (1281): the sender's System.nanoTime(),
 * echoed back by the peer so that the round trip can be timed.
 */
public class KeepAliveResponse extends TypedIdentifier {
    private long value;

    public KeepAliveResponse(long value) {
        // Both constructors pass the same id and type, so an option read from the wire writes back
        // with the same header.
        super(22, 2);
        this.value = value;
    }

    public KeepAliveResponse(BinaryElement element) throws IOException {
        super(22, 2);
        // The payload holds one long, the timestamp that was echoed back.
        value = new BerInput(ByteBuffer.wrap(element.getPayload())).readLong();
    }

    public long getValue() {
        return value;
    }

    @Override
    public void writeTo(final ChunkedByteOutput dest) throws IOException {
        super.writeTo(dest);
        dest.writeLong(value);
    }
}
