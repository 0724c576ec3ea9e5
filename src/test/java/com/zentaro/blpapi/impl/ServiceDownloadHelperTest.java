/*
 * Round-trips the schema-download messages: a resolve request built for a service name, and a
 * resolve answer built from the bundled schema, which is BER-encoded and read back into the
 * identity of the definition to fetch.
 */
package com.zentaro.blpapi.impl;

import static org.junit.Assert.assertEquals;

import com.zentaro.blpapi.Element;
import com.zentaro.blpapi.Name;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * The bundled schema-download schema: a resolve request names the service, and the resolve
 * answer the server sends back decodes to the definition to download.
 */
public class ServiceDownloadHelperTest {

    private static ByteBuffer encode(Resettable value) throws Exception {
        ChunkedByteOutput out = new ChunkedByteOutput();
        BerEncodeHelper.encode(out, value);
        ByteBuffer all = ByteBuffer.allocate(out.size());
        for (ByteBuffer b : out.toBuffers()) {
            all.put(b);
        }
        // flip sets the limit to the bytes written and the position to 0, so the reader sees the
        // whole encoding.
        all.flip();
        return all;
    }

    @Test
    public void resolveRequestAndAnswerRoundTrip() throws Exception {
        ServiceDownloadHelper helper = new ServiceDownloadHelper();
        ElementImpl request = (ElementImpl) helper.getServiceByName("//blp/refdata");
        assertEquals("//blp/refdata", request.getElement("resolveRequest")
                .getElementAsString("name"));

        SchemaDefinitions types = ServiceDefinitionLoader
                .loadFromResource("blp.schemadownload_1.0.0.0").getSession();
        // The answer uses the Response type of the bundled schema-download definition; its
        // resolveResponse choice holds a list of objectName and version entries.
        ElementImpl answer = ElementFactory.createElement(
                new ElementDefinition(types.getType(Name.getName("Response"))), false);
        Element info = ((ElementImpl) answer.setChoice("resolveResponse")
                .getElement("resolveInformation")).appendElement();
        info.setElement("objectName", "refdata");
        info.setElement("version", "1.0.0.0");

        ElementImpl read = helper.readResponse(null, encode((Resettable) answer));
        assertEquals(new ServiceIdentity("refdata", "1.0.0.0"),
                helper.getRequestOf(read.getChildAt(0)));
    }
}
