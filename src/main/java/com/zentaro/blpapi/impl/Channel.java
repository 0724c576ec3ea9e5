package com.zentaro.blpapi.impl;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * A non-blocking byte stream over one socket. Reads are queued and served in order through their
 * callbacks; writes go out at once or are queued when the socket is not ready.
 */
public interface Channel {

    enum ReadResult { SUCCESS, CLOSED, TIMEOUT, CANCELLED, DEADPEER }

    enum WriteResult { SUCCESS, CLOSED, WRITE_BUFFER_FULL, CANCELLED }

    enum ConnectionState { UNCONNECTED, PENDING, CONNECTED, CLOSED }

    interface ReadCallback {
        /**
         * The callback sets bytesTotal to the number of bytes it consumed and bytesRead to the
         * number it needs before the next call; zero or less ends the read request.
         */
        class ReadInfo {
            public int bytesTotal;
            public int bytesRead;
        }

        /** The buffer is null when the status is not SUCCESS. */
        void onRead(ReadResult status, ReadInfo info, ByteBuffer buffer);
    }

    interface WriteCallback {
        void onWriteComplete(WriteResult result);
    }

    interface StateListener {
        void onStateChange(ConnectionState state);
    }

    void close();

    ReadResult read(int numBytes, ReadCallback callback);

    ReadResult readWithTimeout(int numBytes, long timeoutMillis, ReadCallback callback);

    /** The callback may be null. */
    WriteResult write(ByteBuffer[] buffers, WriteCallback callback);

    WriteResult writeWithTimeout(ByteBuffer[] buffers, WriteCallback callback, int limit);

    InetSocketAddress getLocalAddress();

    InetSocketAddress getRemoteAddress();
}
