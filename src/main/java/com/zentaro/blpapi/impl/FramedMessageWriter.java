/*
 * Encodes a message body into an internal buffer and later emits it as a framed message. write
 * must be called first: it encodes the trailer, records the length and fills the header. writeTo
 * then emits the header, a compression byte, the body and zero padding.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;

public class FramedMessageWriter {
    private final ChunkedByteOutput body;
    private final FrameHeaders.MessageHeader headerBuilder;
    private int bodyLength;
    private EncodingType compression;

    public FramedMessageWriter() {
        this.body = new ChunkedByteOutput(1024);
        this.headerBuilder = new FrameHeaders.MessageHeader();
    }

    public void write(int applicationId, int typeId, int protocolVersion, int encodingVersion, EncodingType compression, FrameHeaders.ExtendedHeader extendedHeader, Resettable trailer) throws IOException {
        this.body.clear();
        BerEncodeHelper.encode(this.body, trailer);
        // The extra byte counts the compression byte that writeTo emits ahead of the body.
        this.bodyLength = this.body.size() + 1;
        this.compression = compression;
        this.headerBuilder.populate(applicationId, typeId, protocolVersion, encodingVersion, this.bodyLength, 3, extendedHeader);
    }

    public void writeTo(ChunkedByteOutput stream) throws IOException {
        this.headerBuilder.write(stream);
        stream.writeByte(this.compression.getValue());
        stream.writeStream(this.body);

        // pad the body to a 4-byte boundary
        int padding;
        // Subtraction binds before &, so 10 gives (4 − 2) & 3 = 2 padding bytes and 8 gives 4 & 3
        // = 0.
        for(padding = 4 - (this.bodyLength & 3) & 3; padding > 0; --padding) {
            stream.writeByte(0);
        }
    }
}
