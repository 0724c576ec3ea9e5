/*
 * Writes a fixed layout: the header from the TypedIdentifier base, then the first four bytes of
 * each of two arrays, then the two payload sizes as ints.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;

public class ByteArrayPairMessage extends TypedIdentifier
{
    public ByteArrayPairMessage(
        byte[]      data1,
        byte[]      data2,
        int         payloadSize1,
        int         payloadSize2)
    {
        // The fixed arguments 1 and 4 go to the TypedIdentifier constructor and are the same for
        // every instance.
        super(1, 4);

        this.data1 = data1;
        this.payloadSize1 = payloadSize1;
        this.data2 = data2;
        this.payloadSize2 = payloadSize2;
    }

    @Override
    public void writeTo(ChunkedByteOutput writer) throws IOException {
        // The base header must be written before this class's fields, because the write order is
        // the layout a reader sees.
        super.writeTo(writer);
        // Only bytes 0 to 3 of each array are written; anything past index 3 is ignored.
        writer.writeBuffer(data1, 0, 4);
        writer.writeBuffer(data2, 0, 4);
        writer.writeInt(payloadSize1);
        writer.writeInt(payloadSize2);
    }

    private byte[]      data1;
    private byte[]      data2;
    private int         payloadSize1;
    private int         payloadSize2;
}
