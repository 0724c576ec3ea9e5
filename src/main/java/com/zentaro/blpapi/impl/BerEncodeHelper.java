/*
 * Runs a BerEncoder, built over the given output, on a Resettable object through computeSize, and
 * turns every failure into an IOException: a non-zero return code or a runtime exception.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;

 public final class  BerEncodeHelper {
    static public void encode(
            ChunkedByteOutput out, Resettable obj) throws IOException {

        // The encoder is given a root definition with id 0, an empty name and null for its last
        // three arguments.
        AttributeDefinition field =
            new AttributeDefinition(0, 0, "", false, null, null, null);
        BerEncoder encoder = new BerEncoder(out, field);
        try {
            int ret = encoder.computeSize(obj);
            if (0 != ret) {
                throw new IOException("BerEncoder.encode failed: rc = " + ret);
            }
        } catch (RuntimeException e) {
            // A runtime exception whose cause is an IOException is rethrown as that IOException;
            // any other is wrapped, so callers only ever see IOException.
            Throwable nested = e.getCause();
            if (nested instanceof IOException) {
                throw (IOException)nested;
            }
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        }
    }
}
