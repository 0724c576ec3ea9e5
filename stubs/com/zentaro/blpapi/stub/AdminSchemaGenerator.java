/*
 * Beside the stand-in for the market-data server (the real server cannot be had here): a tool
 * that writes one of the library's resources with the stand-in's DefinitionBuilder.
 */
package com.zentaro.blpapi.stub;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the admin schema resource, the definitions of the status messages the library builds
 * itself (EventFactoryRegistry and AdminEventsUtil), as a BER-encoded service definition with
 * types only. The types are written as text in blp.adminschema.txt next to this class (the format
 * is DefinitionBuilder's). The resource is committed under src/main/resources/com/zentaro/blpapi/impl;
 * after a change there, regenerate it with
 *
 *     mvn -B -q test-compile
 *     java -cp target/classes:target/test-classes com.zentaro.blpapi.stub.AdminSchemaGenerator \
 *         src/main/resources/com/zentaro/blpapi/impl/blp.adminschema_1.0.0.0
 */
public final class AdminSchemaGenerator {

    private AdminSchemaGenerator() {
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
        return DefinitionBuilder.fromResource("blp.adminschema.txt").encode();
    }
}
