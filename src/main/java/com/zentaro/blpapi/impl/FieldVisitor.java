/*
 * Defines a callback with one visit overload per field value type, each paired with the attribute
 * definition that describes the field. ListElement and TopicStringList both pass their list fields
 * to the ArrayList overload when they decode.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Datetime;

import java.util.ArrayList;

public interface FieldVisitor {
    /**
     * The primitive, String, byte array and boxed overloads return a value, while the Datetime,
     * Resettable, list and element-container overloads return nothing, so callers get a result
     * back only from the former.
     */
    boolean    visit(boolean value, AttributeDefinition attr);
    byte       visit(byte value, AttributeDefinition attr);
    int        visit(int value, AttributeDefinition attr);
    long       visit(long value, AttributeDefinition attr);
    float      visit(float value, AttributeDefinition attr);
    double     visit(double value, AttributeDefinition attr);
    String     visit(String value, AttributeDefinition attr);
    byte[]     visit(byte[] value, AttributeDefinition attr);
    Integer    visit(Integer i, AttributeDefinition attr);
    Long       visit(Long value, AttributeDefinition attr);
    Boolean    visit(Boolean value, AttributeDefinition attr);
    void       visit(Datetime value, AttributeDefinition attr);
    void       visit(Resettable value, AttributeDefinition attr);
    void       visit(ArrayList<?> alist, AttributeDefinition attr);
    void       visitElementList(ElementContainer eventBuilder, AttributeDefinition attr);
}
