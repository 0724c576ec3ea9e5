/*
 * A resettable record that looks up attribute definitions by id and encodes or decodes itself.
 */
package com.zentaro.blpapi.impl;

public interface Attributes2 extends Resettable {

    com.zentaro.blpapi.impl.AttributeDefinition getAttributeInfo(int id);
    int encode(com.zentaro.blpapi.impl.Encoder encoder);
    int decode(com.zentaro.blpapi.impl.FieldVisitor decoder, int id);
}
