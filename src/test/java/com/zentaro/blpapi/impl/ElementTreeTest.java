/*
 * Builds a one-operation service definition as an element tree, BER-encodes it and parses it back
 * with ServiceDefinitionParser to get the operation's request definition. Each test then creates a
 * fresh request element from that definition and checks setting, reading back, arrays, absence and
 * conversion errors. Every test therefore pays for one full encode and parse.
 */
package com.zentaro.blpapi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zentaro.blpapi.Element;
import com.zentaro.blpapi.InvalidConversionException;
import com.zentaro.blpapi.NotFoundException;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * Request element trees built from a service definition that went through BER and
 * ServiceDefinitionParser.
 */
public class ElementTreeTest {

    private static Element append(Element array) {
        // Appending to an array element is only reached through the ElementImpl cast; the returned
        // element is the newly added entry.
        return ((ElementImpl) array).appendElement();
    }

    /**
     * Adds one entry to the type's element list. With maxOccurs null the entry gets no occurrence
     * bounds; otherwise minOccurs is 0, which makes the element optional, and maxOccurs "1" makes
     * it a single value while "unbounded" makes it an array, as fields is read back later.
     */
    private static void element(Element type, String name, String typeName, String maxOccurs) {
        Element e = append(type.getElement("element"));
        e.setElement("name", name);
        e.setElement("type", typeName);
        e.setElement("description", "");
        if (maxOccurs != null) {
            e.setElement("minOccurs", "0");
            e.setElement("maxOccurs", maxOccurs);
        }
    }

    /**
     * The BER bytes of a definition of //blp/test with one operation, "Query". The parser reads a
     * type's or element's description without checking for null, so each one is given.
     */
    private static byte[] serviceDefinition() throws Exception {
        ElementImpl root = ElementFactory.createElement(
                ServiceDefinitionSchemas.getServiceDefinitionType(), false);
        root.setElement("name", "test");
        root.setElement("version", "1.0.0.0");
        Element service = append(root.getElement("service"));
        service.setElement("name", "//blp/test");
        // This id comes back as the operation id checked in request().
        service.setElement("defaultServiceId", 77L);
        Element operation = append(service.getElement("operation"));
        operation.setElement("name", "Query");
        operation.setElement("request", "QueryRequest");

        Element request = append(root.getElement("schema").getElement("sequenceType"));
        request.setElement("name", "QueryRequest");
        request.setElement("description", "");
        element(request, "security", "String", null);
        element(request, "count", "Int32", "1");
        element(request, "price", "Float64", "1");
        element(request, "fields", "String", "unbounded");

        ChunkedByteOutput out = new ChunkedByteOutput();
        BerEncodeHelper.encode(out, (Resettable) root);
        // The buffer is sized to the encoded total, so copying every chunk fills it exactly and
        // array() is the whole encoding with no slack.
        ByteBuffer all = ByteBuffer.allocate(out.size());
        for (ByteBuffer b : out.toBuffers()) {
            all.put(b);
        }
        return all.array();
    }

    private static Element request() throws Exception {
        SchemaHolder schema = ServiceDefinitionParser.loadServiceDefinition(
                new BerInput(ByteBuffer.wrap(serviceDefinition())));
        // Index 0 is the only operation defined here, Query.
        OperationImpl operation =
                schema.getSubscriptionFields(schema.lookupKey("//blp/test"))[0];
        assertEquals(77, operation.getOperationId().intValue());
        return ElementFactory.createElement(
                (ElementDefinition) operation.requestDefinition(), false);
    }

    @Test
    public void setValuesOfSeveralTypesAreReadBack() throws Exception {
        Element root = request();
        // The root is named after the operation, not after its request type QueryRequest.
        assertEquals("Query", root.name().toString());
        root.setElement("security", "IBM");
        root.setElement("count", 7);
        root.setElement("price", 12.5);
        root.getElement("fields").appendValue("PX_LAST");
        root.getElement("fields").appendValue("VOLUME");

        assertEquals("IBM", root.getElementAsString("security"));
        assertEquals(7, root.getElementAsInt32("count"));
        // An Int32 value read as Int64 widens without error.
        assertEquals(7L, root.getElementAsInt64("count"));
        assertEquals(12.5, root.getElementAsFloat64("price"), 0.0);
        assertTrue(root.getElement("fields").isArray());
        assertEquals(2, root.getElement("fields").numValues());
        assertEquals("VOLUME", root.getElement("fields").getValueAsString(1));
        assertTrue(root.hasElement("price"));
    }

    @Test
    public void unsetOptionalElementIsNull() throws Exception {
        // With the second argument true, an optional element that was never set counts as absent.
        assertFalse(request().hasElement("count", true));
    }

    @Test(expected = NotFoundException.class)
    public void wrongNameThrowsNotFound() throws Exception {
        request().getElement("nosuchfield");
    }

    @Test(expected = InvalidConversionException.class)
    public void wrongConversionThrows() throws Exception {
        Element root = request();
        root.setElement("price", 12.5);
        // 12.5 fits a float exactly, yet reading a Float64 value as Float32 is still refused.
        root.getElement("price").getValueAsFloat32();
    }
}
