package com.zentaro.blpapi.impl;

import java.io.IOException;

public class ChannelCounters implements Header {
    private long startTime;
    private long recordSize = 24;
    private long flags;
    private long capacity = 256;
    private long count;
    private long endTime;

    /**
     * The packet type, the first word: 984 for ALIVE, 951 for a connect ask, 952 for a grant.
     */
    public void setType(long startTime) {
        this.startTime = ByteCodec.checkUnsignedInt(startTime);
    }

    public void setEndTime(long endTime) {
        this.endTime = ByteCodec.checkUnsignedInt(endTime);
    }

    /**
     * The total packet size in bytes, the second word; 24 when the packet is only this header.
     */
    public void setTotalSize(long totalSize) {
        this.recordSize = ByteCodec.checkUnsignedInt(totalSize);
    }

    public int getHeaderSize() {
        return 24;
    }

    /**
     * The last word. A peer that speaks the V1 protocol puts 0xBBBBmmnn there (major mm, minor nn).
     */
    public long getTag() {
        return endTime;
    }

    /**
     * Reads the six words in the order writeTo writes them.
     */
    public void decode(BerInput input) throws IOException {
        startTime = ByteCodec.unsignedIntToLong(input.readInt());
        recordSize = ByteCodec.unsignedIntToLong(input.readInt());
        flags = ByteCodec.unsignedIntToLong(input.readInt());
        capacity = ByteCodec.unsignedIntToLong(input.readInt());
        count = ByteCodec.unsignedIntToLong(input.readInt());
        endTime = ByteCodec.unsignedIntToLong(input.readInt());
    }

    public void writeTo(ChunkedByteOutput output) throws IOException {
        output.writeInt(ByteCodec.toUnsignedInt(startTime));
        output.writeInt(ByteCodec.toUnsignedInt(recordSize));
        output.writeInt(ByteCodec.toUnsignedInt(flags));
        output.writeInt(ByteCodec.toUnsignedInt(capacity));
        output.writeInt(ByteCodec.toUnsignedInt(count));
        output.writeInt(ByteCodec.toUnsignedInt(endTime));
    }
}
