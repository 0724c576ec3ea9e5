package com.zentaro.blpapi.impl;

/**
 * Entry of DataDictionaryInfo's contextList. The code reads none of its fields, so it declares
 * no attributes: every field of an entry is skipped when decoding, and any two entries are equal.
 */
public class ContextInfo implements Attributes2 {

    public ContextInfo() {
    }

    public void reset() {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Always throws, so entries can never be cloned.
        throw new CloneNotSupportedException();
    }

    public AttributeDefinition getAttributeInfo(int id) {
        return null;
    }

    public int encode(Encoder encoder) {
        // Writes nothing and reports 0 bytes.
        return 0;
    }

    public int decode(FieldVisitor visitor, int id) {
        // getAttributeInfo declares no attribute, so every id is rejected here.
        throw new IllegalArgumentException("Invalid attributeid: " + id);
    }

    public boolean equals(Object other) {
        return other instanceof ContextInfo;
    }
}
