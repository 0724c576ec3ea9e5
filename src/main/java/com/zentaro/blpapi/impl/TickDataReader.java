/*
 * Splits one tick read from a BerInput into a schema-encoded payload and, when the extended-length
 * bit is set, a trailing extension read through a WireValueReader. read parses the control byte
 * and length, records where the payload starts, attaches a duplicate of the input's ByteBuffer to
 * tickData and moves the input past the payload. getTickData later repositions tickData to that
 * start. An instance can be reused: each read overwrites the fields and reopens the existing
 * WireValueReader.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.nio.ByteBuffer;

public class TickDataReader {

    /**
     * Reads through its own buffer view, so moving it does not move the caller's input.
     */
    private BerInput tickData = new BerInput(null);
    private EncodingType schemaType;
    private int payloadStart;
    private int payloadLength;
    private boolean hasExtendedLength;
    private WireValueReader extendedInfo;

    public TickDataReader(BerInput input, int tickSize) throws IOException
    {
        read(input, tickSize);
    }
    
    /**
     * Any IOException from the repositioning is rethrown as an unchecked RuntimeException.
     */
    public BerInput getTickData() {
        try {
            tickData.advance(0L, payloadStart);
        } catch (IOException ex) {
            throw new java.lang.RuntimeException("Error in resetSchemaBasedTickData()");
        }
        return tickData;
    }
    
    public int getPayloadLength() {
        return payloadLength;
    }
    
    public EncodingType getSchemaType() {
        return schemaType;
    }

    public boolean hasExtendedLength() {
        return hasExtendedLength;
    }
    
    public WireValueReader getSubIterator() {
        return extendedInfo;
    }
    
    public void read(BerInput input, int tickSize) throws IOException
    {
        int tickStart = input.position();
        int tickLimit = tickStart + tickSize;
        
        // The control byte is only peeked here: the low nibble selects the encoding type and bit 7
        // flags an extended length.
        byte schemaControl = input.peekByte();
        schemaType = EncodingType.fromValue(schemaControl & 0x0f);
        hasExtendedLength = (0 != (schemaControl & 0x80));
        if (hasExtendedLength) {
            // The 4-byte read covers the control byte and a 24-bit length that counts those 4
            // bytes too, so 4 is subtracted; e.g. a length field of 14 gives a 10-byte payload.
            payloadLength = (input.readInt() & 0x00ffffff) - 3 - 1;
        } else {
            input.readByte();
            // Without the extension only the control byte precedes the payload, so the payload is
            // the remaining tickSize - 1 bytes.
            payloadLength = tickSize - 1;
        }
        payloadStart = input.position();

        ByteBuffer buffer = input.getByteBuffer();
        // duplicate shares the content but has its own position and limit.
        tickData.setByteBuffer(buffer.duplicate());

        input.skip(payloadLength);

        if (hasExtendedLength) {
            // The extension is whatever follows the payload within the tick, bounded by tickLimit;
            // e.g. tickSize 20 with a 10-byte payload leaves 20 - 10 - 4 = 6 bytes.
            int ewl = tickSize - payloadLength - 3 - 1;    // extended wire length
            if (null == extendedInfo) {
                extendedInfo = new WireValueReader(input, ewl, tickLimit);
            } else {
                extendedInfo.open(input, ewl, tickLimit);
            }
        }
    }
    
}
