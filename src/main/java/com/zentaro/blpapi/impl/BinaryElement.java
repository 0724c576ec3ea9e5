/*
 * Reads and writes an element whose header is handled by TypedIdentifier and whose body is a raw
 * byte array; readFrom sizes the array from the header it has just read, and writeTo writes the
 * header and then the bytes.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;

public class BinaryElement extends TypedIdentifier {
    private byte[] payload;
    
    public BinaryElement() {
        payload = null;
    }
    
    public BinaryElement(int elementId, byte[] payload, int level) {
        super(elementId, level);
        this.payload = payload;
    }
    
    public byte[] getPayload() {
        return payload;
    }
    
    @Override
    public void readFrom(BerInput input)
    throws IOException {
        super.readFrom(input);
        // The body length is four times the value getPreviousId gives after the header read,
        // computed as a long so the product cannot wrap; a value of 3 gives 12 bytes.
        long payloadSize = (long) getPreviousId() * 4;
        if (payloadSize < 0 || payloadSize > Integer.MAX_VALUE) {
            throw new IOException("Invalid binary element length: " + payloadSize);
        }
        payload = new byte[ (int) payloadSize ];
        input.read(payload);
    }

    @Override
    public void writeTo(ChunkedByteOutput output)
    throws IOException {
        super.writeTo(output);
        output.write(payload);
    }
}
