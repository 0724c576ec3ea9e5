/*
 * Holds a single list of TopicStatus items as attribute id 0, described by a static definition
 * that encoders and decoders consult. Both construction and reset create a fresh empty list rather
 * than clearing the old one, so a list obtained earlier from getItems keeps its contents. Cloning
 * is refused.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class ListSequenceElement implements Attributes2 {
    private ArrayList<TopicStatus> items;

    /**
     * A TopicStatus instance is handed to the definition as its SEQUENCE element type.
     */
    public static final AttributeDefinition[] elementDefinitions = {
            new AttributeDefinition(0,
                    0,
                    "list",
                    false,
                    new TopicStatus(), Schema.Datatype.SEQUENCE) };

    public ListSequenceElement() {
        init();
    }

    public void reset() {
        init();
    }

    private void init() {
        items = new ArrayList<TopicStatus>();
    }

    public ArrayList<TopicStatus> getItems() {
        return items;
    }

    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public AttributeDefinition getAttributeInfo(int attributeId) {
        switch (attributeId) {
        case 0: {
            return elementDefinitions[0];
        }
        default:
            return null;
        }
    }

    public int encode(Encoder encoder) {
        encoder.visit(items, elementDefinitions[0]);
        return 0;
    }

    public int decode(FieldVisitor visitor, int attributeId) {
        switch (attributeId) {
        case 0:
            // The visitor fills the existing list in place. Unknown ids throw here, whereas
            // getAttributeInfo returns null for them.
            visitor.visit(items, elementDefinitions[0]);
            return 0;
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
        }
    }
}
