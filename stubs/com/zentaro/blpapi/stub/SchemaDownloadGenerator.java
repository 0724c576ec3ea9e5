/*
 * Beside the stand-in for the market-data server (the real server cannot be had here): a tool
 * that writes one of the library's resources with the stand-in's DefinitionBuilder.
 */
package com.zentaro.blpapi.stub;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the schema-download resource that ServiceDownloadHelper loads: the types of the
 * schema-download service (service code 90), as a BER-encoded service definition with types
 * only. The types are written as text in blp.schemadownload.txt next to this class (the format is
 * DefinitionBuilder's). The resource is committed under src/main/resources/com/zentaro/blpapi/impl;
 * after a change there, regenerate it with
 *
 *     mvn -B -q test-compile
 *     java -cp target/classes:target/test-classes com.zentaro.blpapi.stub.SchemaDownloadGenerator \
 *         src/main/resources/com/zentaro/blpapi/impl/blp.schemadownload_1.0.0.0
 */
public final class SchemaDownloadGenerator {

    private SchemaDownloadGenerator() {
    }

    public static void main(String[] args) throws IOException {
        OutputStream out = new FileOutputStream(args[0]);
        try {
            out.write(encode());
        } finally {
            out.close();
        }
    }

    public static byte[] encode() throws IOException {
        return DefinitionBuilder.fromResource("blp.schemadownload.txt").encode();
    }
}
