package com.zentaro.blpapi.impl;

/**
 * Holder with exactly one selected alternative; getSelectionId() is -1 while none is selected.
 */
public interface Choice extends Resettable {

    AttributeDefinition getElementInfo(int id);
    int select(int id);
    int getSelectionId();
    int encode(Encoder encoder);
    int decode(FieldVisitor decoder);
}
