/*
 * Holds a list of ServiceCodeAttributes as its single attribute, id 0, named list and of SEQUENCE
 * type. Both encode and decode pass the live list to the visitor, and decode never reassigns the
 * field. reset swaps in a new empty list, so a list obtained earlier from getElements is then
 * detached from this object.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class ListElement3 implements Attributes2 {

    public static final AttributeDefinition ATTRIBUTE_DEFINITIONS [] = new AttributeDefinition [] {
        new AttributeDefinition (0, 0, "list", false, new ServiceCodeAttributes(), Schema.Datatype.SEQUENCE),
    };

    private ArrayList<ServiceCodeAttributes> elements;

    public ListElement3() {
        init();
    }

    public void reset() {
        init();
    }

    private void init() {
        elements = new ArrayList<ServiceCodeAttributes>();
    }

    public ArrayList<ServiceCodeAttributes> getElements() {
        return elements;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new java.lang.CloneNotSupportedException();
    }

    /**
     * Only id 0 is known; any other id gives null here but makes decode throw
     * IllegalArgumentException.
     */
    public AttributeDefinition getAttributeInfo(int attributeId) {

        switch (attributeId) {

            case 0 : return ATTRIBUTE_DEFINITIONS[0];
        }
        return null;
    }

    public int encode(Encoder encoder) {

        encoder.visit(elements, ATTRIBUTE_DEFINITIONS[0]);

        return 0;
    }
    public int decode(FieldVisitor visitor, int attributeId) {

        switch (attributeId) {
            case 0 : {
                visitor.visit(elements, ATTRIBUTE_DEFINITIONS[0]);
                break;
            }
            default: throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
        }

        return 0;
    }

}
