/*
 * Something that serialises itself onto a ChunkedByteOutput.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;

public interface Header
{
    public void writeTo(ChunkedByteOutput writer) throws IOException;
}
