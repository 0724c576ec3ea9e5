/*
 * A header whose bytes are those of a ChannelCounters preset in the constructor; writeTo delegates
 * to it.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;

public class VersionHeader implements Header {

    ChannelCounters header;

    public VersionHeader() {
        header = new ChannelCounters();
        header.setType(984L);
        header.setEndTime(9L);
    }

    public void writeTo(ChunkedByteOutput out) throws IOException {
        header.writeTo(out);
    }

}
