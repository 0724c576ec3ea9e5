package com.zentaro.blpapi.impl;

import java.io.IOException;

/**
 * Reads the content of a constructed BER element (sequence, choice or array) whose tag the caller
 * has already read: the length, whether content remains, and the end. The bytes it reads, content
 * included, are added to the outer state.
 */
final class ContainerReader {
    private final BerInput input;
    private final BerUtil.ReadState outerState;
    /**
     * -1 marks an indefinite length; any other value is the content length in bytes.
     */
    private long length;

    ContainerReader(BerInput input, BerUtil.ReadState outerState) {
        this.input = input;
        this.outerState = outerState;
    }

    /**
     * Returns 0 once the length is read, or -1 without reading anything if the tag is not
     * constructed (tagType 32).
     */
    int readHeader(int tagType) throws IOException {
        if (tagType != 32) {
            return -1;
        }
        length = BerUtil.readLength(input, outerState);
        return 0;
    }

    /**
     * With a definite length, content remains while fewer bytes than the length have been read;
     * with an indefinite length, until the end-of-contents marker.
     */
    boolean hasMore(int bytesConsumed) throws IOException {
        if (length == -1) {
            // In BER only the end-of-contents marker starts with a 0 byte; peeking does not
            // consume it, so finish can still read it.
            return input.peekByte() != 0;
        }
        // For example, with length 5, hasMore(3) is true and hasMore(5) is false.
        return bytesConsumed < length;
    }

    /**
     * Consumes the end-of-contents marker of an indefinite length and adds the content bytes to
     * the outer state.
     */
    void finish(int bytesConsumed) throws IOException {
        if (length == -1 && !BerUtil.isEndOfContents(input, outerState)) {
            throw new IOException("Missing end of contents");
        }
        // bytesConsumed must count only the content bytes read by the caller.
        outerState.position += bytesConsumed;
    }
}
