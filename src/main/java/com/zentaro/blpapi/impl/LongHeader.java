/*
 * Reads and writes a fixed-layout message header made of 32-bit words followed by a 32-byte
 * signature. readFrom and writeTo handle the same fields in the same order. Each unsigned 32-bit
 * word is converted to and from a long through ByteCodec, and the four reserved words are copied
 * as raw ints. readFrom rejects input whose flags lack LONG_HEADER_FLAGS. The constructor sets the
 * header length to LONG_HEADER_SIZE, 0x58 = 88 bytes, which equals 14 words of 4 bytes (56) plus
 * the 32-byte signature.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;

public class LongHeader implements Header {
    public LongHeader() {
        this.headerLength = LONG_HEADER_SIZE;
    }

    /**
     * Fields are overwritten as they are read, so when the flags check fails, messageLength,
     * headerLength, sequenceNumber and flags already hold the new values while every later field
     * keeps its previous one.
     */
    public void readFrom(BerInput buffer) throws IOException {
        this.messageLength = ByteCodec.unsignedIntToLong(buffer.readInt());
        this.headerLength = ByteCodec.unsignedIntToLong(buffer.readInt());
        this.sequenceNumber = ByteCodec.unsignedIntToLong(buffer.readInt());
        this.flags = ByteCodec.unsignedIntToLong(buffer.readInt());
        // The 0x100 flag bit must be set; if it is clear, reading stops with an IOException before
        // the rest of the header.
        if ((this.flags & LONG_HEADER_FLAGS) == 0) {
            throw new IOException("Long Header expected");
        }
        this.sourceId = ByteCodec.unsignedIntToLong(buffer.readInt());
        this.destinationId = ByteCodec.unsignedIntToLong(buffer.readInt());
        this.payloadSize = ByteCodec.unsignedIntToLong(buffer.readInt());
        this.fragmentIndex = ByteCodec.unsignedIntToLong(buffer.readInt());
        this.reservedValue = ByteCodec.unsignedIntToLong(buffer.readInt());
        for (int i = 0; i < reservedWords.length; i++) {
            this.reservedWords[i] = buffer.readInt();
        }
        this.checksum = ByteCodec.unsignedIntToLong(buffer.readInt());
        buffer.read(signature);
    }
    
    /**
     * Writes the fields in exactly the order readFrom reads them, so a change to one method needs
     * the same change in the other. The flags are written as stored, with no check of the
     * long-header bit.
     */
    public void writeTo(ChunkedByteOutput buffer) throws IOException {
        buffer.writeInt(ByteCodec.toUnsignedInt(this.messageLength));
        buffer.writeInt(ByteCodec.toUnsignedInt(this.headerLength));
        buffer.writeInt(ByteCodec.toUnsignedInt(this.sequenceNumber));
        buffer.writeInt(ByteCodec.toUnsignedInt(this.flags));
        buffer.writeInt(ByteCodec.toUnsignedInt(this.sourceId));
        buffer.writeInt(ByteCodec.toUnsignedInt(this.destinationId));
        buffer.writeInt(ByteCodec.toUnsignedInt(this.payloadSize));
        buffer.writeInt(ByteCodec.toUnsignedInt(this.fragmentIndex));
        buffer.writeInt(ByteCodec.toUnsignedInt(this.reservedValue));
        for (int i = 0; i < reservedWords.length; i++) {
            buffer.writeInt(this.reservedWords[i]);
        }
        buffer.writeInt(ByteCodec.toUnsignedInt(this.checksum));
        buffer.write(signature);
    }

    public long getHeaderLength() {
        return this.headerLength;
    }

    public long getPayloadSize() {
        return this.payloadSize;
    }

    public void setHeaderLength(long headerLength) {
        this.headerLength = ByteCodec.checkUnsignedInt(headerLength);
    }

    /**
     * A new 32-byte array is always allocated and the caller's bytes go to its start. A shorter
     * input leaves the remaining bytes zero, and an input longer than 32 bytes makes arraycopy
     * throw IndexOutOfBoundsException.
     */
    public void setSignature(byte[] signature) {
        this.signature = new byte[SIGNATURE_SIZE];
        System.arraycopy(signature, 0, this.signature, 0, signature.length);
    }
    
    public void setMessageLength(long messageSize) {
        this.messageLength = ByteCodec.checkUnsignedInt(messageSize);
    }
    
    private long messageLength;

    private long headerLength;
    
    private long sequenceNumber;
    
    private long flags;

    private long sourceId;
    
    private long destinationId;
    
    private long payloadSize;
    
    private long fragmentIndex;
    
    private long reservedValue;
    
    /**
     * The reserved words are kept as signed ints and written back unchanged, with no unsigned
     * conversion.
     */
    private int [] reservedWords = new int [4];

    private long checksum;
    
    private byte [] signature = new byte [SIGNATURE_SIZE];

    public static final int SIGNATURE_SIZE = 32;
    public static final int LONG_HEADER_FLAGS = 0x100;
    public static final int LONG_HEADER_SIZE = 0x58;
}
