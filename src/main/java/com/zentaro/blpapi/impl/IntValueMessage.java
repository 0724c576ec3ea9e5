/*
 * Carries one int under the identifier pair 2049 and 1 that it passes to TypedIdentifier.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.nio.ByteBuffer;

public class IntValueMessage extends TypedIdentifier {

    private int value;
    
    public IntValueMessage() {
        super(2049, 1);
    }
    
    /**
     * ByteBuffer.wrap shares the payload array, and the value is read from its first bytes.
     */
    public IntValueMessage(BinaryElement element) throws IOException {
        super(2049, 1);
        
        final byte[] data = element.getPayload();
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        BerInput reader = new BerInput(byteBuffer);

        readFrom2(reader);
    }

    private void readFrom2(BerInput reader) throws IOException {
        value = reader.readInt();
    }
    
    public int getValue() {
        return value;
    }
}
