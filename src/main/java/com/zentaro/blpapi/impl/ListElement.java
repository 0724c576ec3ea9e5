/*
 * Holds a single sequence attribute, a list of TopicIdElement items, and describes it to encoders
 * and decoders through one attribute definition with id 0. The constructor and reset both replace
 * the list with a new empty one, so a reference taken earlier from getItems does not see items
 * added after a reset.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class ListElement implements Attributes2 {
    private ArrayList<TopicIdElement> items;

    /**
     * Index 0 is the only entry; getAttributeInfo, encode and decode all use it, and any other
     * attribute id yields null or an exception.
     */
    public static final AttributeDefinition[] ATTRIBUTE_DEFINITIONS = new AttributeDefinition[] {
        new AttributeDefinition(0, 0, "list", false, new TopicIdElement(),
            Schema.Datatype.SEQUENCE),
    };

    public ListElement() {
        init();
    }

    @Override
    public void reset() {
        init();
    }

    private void init() {
        items = new ArrayList<TopicIdElement>();
    }
    
    public ArrayList<TopicIdElement> getItems() {
        return items;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    @Override
    public AttributeDefinition getAttributeInfo(int attributeId) {
        switch(attributeId) {
            case 0:
                return ATTRIBUTE_DEFINITIONS[0];
            default:
                return null;
        }
    }

    @Override
    public int encode(Encoder encoder) {
        encoder.visit(items, ATTRIBUTE_DEFINITIONS[0]);
        // The status is always 0; the encoder's own result is not passed back.
        return 0;
    }

    @Override
    public int decode(FieldVisitor dv, int attributeid) throws IllegalArgumentException {
        switch(attributeid) {
            case 0:
                dv.visit(items, ATTRIBUTE_DEFINITIONS[0]);
                return 0;

            default:
                throw new IllegalArgumentException("Invalid attributeid: " + attributeid);
        }
    }
}
