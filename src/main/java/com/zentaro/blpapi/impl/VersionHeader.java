package com.zentaro.blpapi.impl;

import java.io.IOException;

/**
 * Writes a fixed header record with code 984 and version 9.
 */
public class VersionHeader implements Header {

    HeaderRecord header;

    public VersionHeader() {
        header = new HeaderRecord();
        header.setCode(984L);
        header.setVersion(9L);
    }

    public void write(ChunkedByteOutput out) throws IOException {
        header.writeTo(out);
    }

}
