/*
 * Wraps one int sequence number so it can travel as an entry of a sequence attribute: encode
 * writes the value under attribute 0 and decode reads it back. Construction and reset set it to 0.
 */
package com.zentaro.blpapi.impl;

/**
 * Entry of a subscription request's sequence number list: one int attribute, id 0.
 */
public class SequenceNumberElement implements Attributes2 {
    private int value;

    public static final AttributeDefinition[] DEFINITIONS = {
        new AttributeDefinition(0, 1, "sequenceNumber", false)
    };

    public SequenceNumberElement() {
        init();
    }

    public void reset() {
        init();
    }

    private void init() {
        value = 0;
    }

    public int getValue() {
        return value;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public AttributeDefinition getAttributeInfo(int id) {
        switch (id) {
            case 0:
                return DEFINITIONS[0];
            default:
                return null;
        }
    }

    public int encode(Encoder encoder) {
        encoder.visit(value, DEFINITIONS[0]);
        return 0;
    }

    public int decode(FieldVisitor visitor, int id) {
        switch (id) {
            case 0:
                // The current value is passed in and the visitor's result is stored; any id but 0
                // throws.
                value = visitor.visit(value, DEFINITIONS[0]);
                return 0;
            default:
                throw new IllegalArgumentException("Invalid attributeid: " + id);
        }
    }
}
