package com.zentaro.blpapi.stub;

import com.zentaro.blpapi.impl.BerEncodeHelper;
import com.zentaro.blpapi.impl.ChoiceElement;
import com.zentaro.blpapi.impl.ChunkedByteOutput;
import com.zentaro.blpapi.impl.ElementFactory;
import com.zentaro.blpapi.impl.ElementImpl;
import com.zentaro.blpapi.impl.ServiceDefinitionSchemas;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Writes the schema-download resource that ServiceDownloadHelper loads: the types of the
 * schema-download service (service code 90), as a BER-encoded service definition with types
 * only. The resource is committed under src/main/resources/com/zentaro/blpapi/impl; after a change
 * here, regenerate it with
 *
 *     mvn -B -q test-compile
 *     java -cp target/classes:target/test-classes com.zentaro.blpapi.stub.SchemaDownloadGenerator \
 *         src/main/resources/com/zentaro/blpapi/impl/blp.schemadownload_1.0.0.0
 *
 * Request and Response are choices; the element names are the ones ServiceDownloadHelper and
 * MetadataManager read and write. Element ids are the positions, so the wire tags are the
 * positions too. An element is written as {name, type, minOccurs, maxOccurs, description}; a null
 * occurs means exactly one.
 */
public final class SchemaDownloadGenerator {

    private static final String UNBOUNDED = "unbounded";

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
        ChoiceElement root = (ChoiceElement) ElementFactory.createElement(
                ServiceDefinitionSchemas.getServiceDefinitionType(), false);
        root.setElement("name", "blp.schemadownload");
        root.setElement("version", "1.0.0.0");
        ElementImpl schema = root.getChildByName("schema");
        schema.setElement("name", "blp.schemadownload");
        schema.setElement("version", "1.0.0.0");
        defineTypes(schema);

        ChunkedByteOutput out = new ChunkedByteOutput();
        BerEncodeHelper.encode(out, root);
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

    private static void defineTypes(ElementImpl schema) {
        String[] objectName = { "objectName", "String", null, null, "Name of the definition" };

        complexType(schema, "choiceType", "Request", "A request to the schema-download service",
                new String[] { "resolveRequest", "ResolveRequest", null, null,
                    "Which definition holds a service" },
                new String[] { "downloadRequest", "DownloadRequest", null, null,
                    "Send a definition" });
        sequence(schema, "ResolveRequest", "Which definition holds a service",
                new String[] { "name", "String", null, null, "The service name" },
                new String[] { "userAgent", "String", null, null, "The asking library" });
        sequence(schema, "DownloadRequest", "Send a definition",
                objectName,
                new String[] { "targetVersion", "String", null, null, "Version of the definition" });

        complexType(schema, "choiceType", "Response", "An answer of the schema-download service",
                new String[] { "resolveResponse", "ResolveResponse", null, null,
                    "The definitions that hold the service" },
                new String[] { "downloadResponse", "DownloadResponse", null, null,
                    "One chunk of a definition" },
                new String[] { "errorResponse", "ErrorResponse", null, null,
                    "The request failed" });
        sequence(schema, "ResolveResponse", "The definitions that hold the service",
                new String[] { "resolveInformation", "ResolveInformation", "0", UNBOUNDED,
                    "One definition each" });
        sequence(schema, "ResolveInformation", "A definition that holds the service",
                objectName,
                new String[] { "version", "String", null, null, "Version of the definition" });
        sequence(schema, "DownloadResponse", "One chunk of a definition",
                new String[] { "fileData", "FileData", null, null, "The chunk" });
        sequence(schema, "FileData", "One chunk of a BER-encoded definition",
                new String[] { "chunkNumber", "Int32", null, null, "Position, from 0" },
                new String[] { "chunkTotalNumber", "Int32", null, null, "Number of chunks" },
                new String[] { "data", "Bytearray", null, null, "The bytes" });
        sequence(schema, "ErrorResponse", "The request failed",
                new String[] { "errorCode", "Int32", null, null, "The error code" },
                new String[] { "errorMessage", "String", null, null, "What failed" });
    }

    private static void sequence(ElementImpl schema, String name, String description,
            String[]... elements) {
        complexType(schema, "sequenceType", name, description, elements);
    }

    private static void complexType(ElementImpl schema, String kind, String name,
            String description, String[]... elements) {
        ElementImpl type = (ElementImpl) schema.getChildByName(kind).appendElement();
        type.setElement("name", name);
        type.setElement("description", description);
        ElementImpl list = type.getChildByName("element");
        for (String[] e : elements) {
            ElementImpl element = (ElementImpl) list.appendElement();
            element.setElement("name", e[0]);
            element.setElement("type", e[1]);
            if (e[2] != null) {
                element.setElement("minOccurs", e[2]);
            }
            if (e[3] != null) {
                element.setElement("maxOccurs", e[3]);
            }
            element.setElement("description", e[4]);
        }
    }
}
