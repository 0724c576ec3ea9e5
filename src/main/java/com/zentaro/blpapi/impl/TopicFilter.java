/*
 * Pairs a topic id with a filter string and exchanges them through the Attributes2 callbacks.
 * Attribute id 0 is topicId and id 1 is filters.
 */
package com.zentaro.blpapi.impl;

public class TopicFilter implements Attributes2 {
    private long topicId;
    private String filters;
    
    public static final AttributeDefinition []definitions = {
        new AttributeDefinition(0, 1, "topicId"),
        new AttributeDefinition(1, 4, "filters")
    };
    
    public TopicFilter() {
        init();
    }
    
    public void reset() {
        init();
    }
    
    
    /**
     * Both the constructor and reset restore these defaults: topic id 0 and an empty filter
     * string.
     */
    private void init() {
        filters = new String();
        topicId = 0;
    }
    
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Returns null for ids other than 0 and 1.
     */
    public AttributeDefinition getAttributeInfo(int attrid) {
        switch (attrid) {
        case 0:
            return definitions[0];
        case 1:
            return definitions[1];
        }
        return null;
    }



    /**
     * Visits filters (id 1) before topicId (id 0), the reverse of id order.
     */
    public int encode(Encoder encoder) {
        encoder.visit(filters, definitions[1]);
        encoder.visit(topicId, definitions[0]);
        return 0;
    }

    /**
     * Unknown ids throw IllegalArgumentException, and every accepted id returns 0.
     */
    public int decode(FieldVisitor fieldVisitor, int attrid) {
        switch(attrid) {
            case 0: {
                topicId = fieldVisitor.visit(topicId, definitions[0]);
                break;
            }
            case 1: {
                filters = fieldVisitor.visit(filters, definitions[1]);
                break;
            }
            default: {
                throw new IllegalArgumentException(
                        "Invalid attributeid: " + String.valueOf(attrid));
            }
        }
        return 0;
    }
}
