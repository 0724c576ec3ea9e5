package com.zentaro.blpapi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zentaro.blpapi.Element;
import com.zentaro.blpapi.InvalidConversionException;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.impl.ElementDefinition.Occurrence;

import org.junit.Test;

public class ElementTreeTest {

    private static Element request() {
        SchemaTypeImpl type = SchemaTypeImpl.createSequence("Request",
                ElementDefinition.stringElement("security", 0),
                ElementDefinition.int32Element("count", 1, Occurrence.Optional),
                ElementDefinition.float64Element("price", 2, Occurrence.Optional),
                ElementDefinition.stringElement("fields", 3, Occurrence.OptionalArray));
        return ElementFactory.createElement(
                ElementDefinition.complexElement("request", 0, type), false);
    }

    @Test
    public void setValuesOfSeveralTypesAreReadBack() {
        Element root = request();
        root.setElement("security", "IBM");
        root.setElement("count", 7);
        root.setElement("price", 12.5);
        root.getElement("fields").appendValue("PX_LAST");
        root.getElement("fields").appendValue("VOLUME");

        assertEquals("IBM", root.getElementAsString("security"));
        assertEquals(7, root.getElementAsInt32("count"));
        assertEquals(7L, root.getElementAsInt64("count"));
        assertEquals(12.5, root.getElementAsFloat64("price"), 0.0);
        assertTrue(root.getElement("fields").isArray());
        assertEquals(2, root.getElement("fields").numValues());
        assertEquals("VOLUME", root.getElement("fields").getValueAsString(1));
        assertTrue(root.hasElement("price"));
    }

    @Test
    public void unsetOptionalElementIsNull() {
        Element root = request();
        assertFalse(root.hasElement("count", true));
    }

    @Test(expected = NotFoundException.class)
    public void wrongNameThrowsNotFound() {
        request().getElement("nosuchfield");
    }

    @Test(expected = InvalidConversionException.class)
    public void wrongConversionThrows() {
        Element root = request();
        root.setElement("price", 12.5);
        root.getElement("price").getValueAsFloat32();
    }
}
