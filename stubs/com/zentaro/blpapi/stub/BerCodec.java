/*
 * Part of the stand-in for the market-data server, for tests on this machine only: the real
 * server cannot be had here. BER values are written and read with the library's own codec, so
 * both sides share one layout.
 */
package com.zentaro.blpapi.stub;

import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.impl.BerEncodeHelper;
import com.zentaro.blpapi.impl.BerInput;
import com.zentaro.blpapi.impl.ChunkedByteOutput;
import com.zentaro.blpapi.impl.ElementDefinition;
import com.zentaro.blpapi.impl.ElementFactory;
import com.zentaro.blpapi.impl.ElementImpl;
import com.zentaro.blpapi.impl.Resettable;
import com.zentaro.blpapi.impl.SchemaDefinitions;
import com.zentaro.blpapi.impl.SchemaEncodeHelper;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Encodes and decodes payloads with the library's BER codec. */
public final class BerCodec {

    private BerCodec() {
    }

    /** The BER bytes of a value: a schema element (sequence or choice) or a protocol object. */
    public static byte[] encode(Resettable value) throws IOException {
        ChunkedByteOutput out = new ChunkedByteOutput();
        BerEncodeHelper.encode(out, value);
        return toBytes(out);
    }

    /** Everything written to the stream, in one array; the stream is closed. */
    public static byte[] toBytes(ChunkedByteOutput out) {
        ByteBuffer[] buffers = out.toBuffers();
        int size = 0;
        for (ByteBuffer b : buffers) {
            size += b.remaining();
        }
        ByteBuffer all = ByteBuffer.allocate(size);
        for (ByteBuffer b : buffers) {
            all.put(b.duplicate());
        }
        return all.array();
    }

    /** An empty value of the named type of a schema, to be filled and encoded. */
    public static ElementImpl create(SchemaDefinitions types, String typeName) {
        return ElementFactory.createElement(definition(types, typeName), false);
    }

    /** Reads BER bytes as a value of the named type of a schema. */
    public static ElementImpl decode(SchemaDefinitions types, String typeName, byte[] payload)
            throws IOException {
        ElementImpl value = ElementFactory.createElement(definition(types, typeName), true);
        // SchemaEncodeHelper.encode is the decoder
        SchemaEncodeHelper.encode(new BerInput(ByteBuffer.wrap(payload)), (Resettable) value);
        return value;
    }

    private static ElementDefinition definition(SchemaDefinitions types, String typeName) {
        return new ElementDefinition(types.getType(Name.getName(typeName)));
    }
}
