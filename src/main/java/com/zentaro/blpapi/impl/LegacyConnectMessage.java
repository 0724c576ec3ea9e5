package com.zentaro.blpapi.impl;

import java.io.IOException;

/**
 * Connect ask (951) and grant (952) of the V0 handshake: the 24-byte long header, then a 28-byte
 * body of u32 endpoint, u16 port, u16 mode, u32 process id and a 16-byte NUL-padded version string.
 */
public class LegacyConnectMessage {
    private static final int VERSION_SIZE = 16;

    private ChannelCounters header;
    private long endpoint;
    private int port;
    private int mode;
    private long processId;
    private byte[] versionString = new byte[VERSION_SIZE];

    public LegacyConnectMessage() {
        this(new ChannelCounters());
    }

    public LegacyConnectMessage(ChannelCounters header) {
        this.header = header;
    }

    public void setEndpoint(ProcessType endpoint) {
        // A null endpoint is sent as 0.
        this.endpoint = endpoint == null ? 0 : endpoint.value();
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setProcessId(int processId) {
        // The process id is stored unsigned, so -1 becomes 4294967295.
        this.processId = ByteCodec.unsignedIntToLong(processId);
    }

    /**
     * Keeps the first 16 bytes; a shorter string is padded with NULs.
     */
    public void setVersionString(byte[] version) {
        versionString = new byte[VERSION_SIZE];
        // For example, a 2-byte version gives those 2 bytes followed by 14 NULs. A null array
        // throws NullPointerException.
        System.arraycopy(version, 0, versionString, 0, Math.min(version.length, VERSION_SIZE));
    }

    public void encode(ChunkedByteOutput out) throws IOException {
        header.writeTo(out);
        out.writeInt(ByteCodec.toUnsignedInt(endpoint));
        out.writeShort(port);
        out.writeShort(mode);
        out.writeInt(ByteCodec.toUnsignedInt(processId));
        out.write(versionString);
    }

    public void decode(BerInput in) throws IOException {
        header.decode(in);
        endpoint = ByteCodec.unsignedIntToLong(in.readInt());
        // The mask keeps values above 32767 positive, so 0xFFFF reads back as 65535.
        port = in.readShort() & 0xFFFF;
        mode = in.readShort() & 0xFFFF;
        processId = ByteCodec.unsignedIntToLong(in.readInt());
        in.read(versionString);
    }
}
