package com.zentaro.blpapi.impl;

import java.io.IOException;

public class ChannelCounters implements Header {
    private long startTime;
    private long recordSize = 24;
    private long flags;
    private long capacity = 256;
    private long count;
    private long endTime;

    public void setStartTime(long startTime) {
        this.startTime = ByteCodec.checkUnsignedInt(startTime);
    }

    public void setEndTime(long endTime) {
        this.endTime = ByteCodec.checkUnsignedInt(endTime);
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
