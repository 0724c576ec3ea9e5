package com.zentaro.blpapi.impl;

/**
 * Entry of the resubscribe request list (SequenceAttribute). The code reads none of its
 * fields, so it declares no attributes: every field of an entry is skipped when decoding.
 */
public class SequenceItem implements Attributes2 {

    public SequenceItem() {
    }

    public void reset() {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public AttributeDefinition getAttributeInfo(int id) {
        return null;
    }

    public int encode(Encoder encoder) {
        // Nothing is written, so an entry encodes as empty.
        return 0;
    }

    public int decode(FieldVisitor visitor, int id) {
        // Any id throws, because no attribute is declared.
        throw new IllegalArgumentException("Invalid attributeid: " + id);
    }
}
