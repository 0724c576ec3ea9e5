/*
 * A fixed header of six 32-bit counters, optionally followed by a length-prefixed byte payload.
 * encode writes the six values, then the length, the bytes and zero padding up to a multiple of
 * four. decode reads the six values back as unsigned and reads the payload only when a length is
 * present and non-zero.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class TimestampedPayload
{
    /**
     * The source of zero bytes for padding; at most three are ever written.
     */
    private static byte[] paddingBytes = {0, 0, 0};
    
    private long clockSeconds;
    private long clockTicks;
    private long serverSeconds;
    private long serverTicks;
    private long localSeconds;
    private long localTicks;
    private byte[] payload;
    
    public void encode(ChunkedByteOutput writer)
    throws IOException
    {
        // The six fields go out in a fixed order, and decode reads them back in that same order.
        writer.writeInt(ByteCodec.toUnsignedInt(clockSeconds));
        writer.writeInt(ByteCodec.toUnsignedInt(clockTicks));
        writer.writeInt(ByteCodec.toUnsignedInt(serverSeconds));
        writer.writeInt(ByteCodec.toUnsignedInt(serverTicks));
        writer.writeInt(ByteCodec.toUnsignedInt(localSeconds));
        writer.writeInt(ByteCodec.toUnsignedInt(localTicks));
        if (payload != null) {
            writer.writeInt(payload.length);
            writer.write(payload);
            
            // pad the payload to a 4-byte boundary
            int padding = (4 - (payload.length & 0x03)) & 0x03;
            // Example: a 5-byte payload gives (4 - 1) & 3 = 3 padding bytes, while an 8-byte
            // payload gives (4 - 0) & 3 = 0, so none are written.
            if (padding > 0) {
                writer.writeBuffer(paddingBytes, 0, padding);
            }
        }
    }
    
    public void decode(BerInput reader,
            ProtocolMessage header)
    throws IOException
    {
        clockSeconds  = ByteCodec.unsignedIntToLong(reader.readInt());
        clockTicks    = ByteCodec.unsignedIntToLong(reader.readInt());
        serverSeconds = ByteCodec.unsignedIntToLong(reader.readInt());
        serverTicks   = ByteCodec.unsignedIntToLong(reader.readInt());
        localSeconds  = ByteCodec.unsignedIntToLong(reader.readInt());
        localTicks    = ByteCodec.unsignedIntToLong(reader.readInt());
        
        int payloadLength = 0;
        // With fewer than four bytes left in the input, the payload length counts as 0.
        if (reader.available() >= 4) {
            payloadLength = reader.readInt();
        }
        // Returning here leaves any payload from an earlier decode or setter in the field.
        if (payloadLength == 0) {
            return;
        }
        // A negative length, or one longer than the input that remains, throws before any buffer
        // is allocated.
        if (payloadLength < 0 || payloadLength > reader.available()) {
            throw new IOException("Not enought data");
        }
        byte[] payloadBuf = new byte[payloadLength];
        if (reader.read(payloadBuf) != payloadBuf.length) {
            throw new IOException("Not enought data");
        }
        this.payload = payloadBuf;
    }
    
    public byte[] getPayload()
    {
        return payload;
    }
    
    public int getEncodedLength()
    {
        // Six 4-byte fields, plus a 4-byte length and the payload bytes when there is a payload. A
        // 5-byte payload gives 24 + 4 + 5 = 33.
        return 6 * 4 + (payload != null ? (4 + payload.length) : 0);
    }
    
    public void setClockTicks(long clockTicks)
    {
        this.clockTicks = ByteCodec.checkUnsignedInt(clockTicks);
    }
    
    public void setLocalTicks(ProcessType processType)
    {
        localTicks = ByteCodec.checkUnsignedInt(processType.value());
    }
    
    public void setPayloadString(String payloadStr)
    throws UnsupportedEncodingException
    {
        if (payloadStr != null) {
            // US-ASCII is a charset every Java platform must support. Characters outside it become
            // the charset's replacement byte, and null clears the payload.
            payload = payloadStr.getBytes("US-ASCII");
        }
        else {
            payload = null;
        }
    }
    
    public void setServerTicks(long serverTicks)
    {
        this.serverTicks = ByteCodec.checkUnsignedInt(serverTicks);
    }
}
