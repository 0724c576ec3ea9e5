/*
 * Holds an application name and a key as two string attributes, ids 0 and 1, described by
 * ATTRIBUTE_DEFINITIONS and read one attribute at a time. decode stores whatever the FieldVisitor
 * returns for the given id. encode writes both attributes through the Encoder in id order. A new
 * or reset instance has an empty appName and a null key.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

public class AppKeyAttributes implements Attributes2 {

    private String appName;
    private String key;

    public static final AttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
            new AttributeDefinition(0, 4, "appName", false,
                    new String(), Schema.Datatype.STRING),
            new AttributeDefinition(1, 4, "key", false,
                    new String(), Schema.Datatype.STRING) };
    
    /**
     * Returns null for an unknown id, whereas decode(FieldVisitor, int) throws.
     */
    public AttributeDefinition getAttributeInfo(int id)
    {
        switch (id) {
        case (0): return ATTRIBUTE_DEFINITIONS[0];
        case (1): return ATTRIBUTE_DEFINITIONS[1];
        }
        return null;        
    }

    public AppKeyAttributes() {

        init();
    }

    public Object clone() throws CloneNotSupportedException {

        throw new CloneNotSupportedException();
    }

    public final void reset() {

        init();
    }

    /**
     * The current field value is passed to the visitor and replaced by the visitor's result. The
     * return value is always 0.
     */
    public final int decode(FieldVisitor reader, int id) {

        switch (id) {
        case (0):
            appName = reader.visit(appName,
                    ATTRIBUTE_DEFINITIONS[0]);
            break;
        case (1):
            key = reader.visit(key, ATTRIBUTE_DEFINITIONS[1]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + id);
        }
        return 0;
    }

    // sets appName
    public final void setValue(String name) {

        appName = name;
    }

    /**
     * Both attributes are written even when key is still null, and the result is always 0.
     */
    public final int encode(Encoder encoder) {

        encoder.visit(appName, ATTRIBUTE_DEFINITIONS[0]);
        encoder.visit(key, ATTRIBUTE_DEFINITIONS[1]);
        return 0;
    }

    /**
     * appName starts as an empty string but key starts as null, so a fresh instance encodes a null
     * key.
     */
    private final void init() {

        appName = "";
        key = null;
    }
}
