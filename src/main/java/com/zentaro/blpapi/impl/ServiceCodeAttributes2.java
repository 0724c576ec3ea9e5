/*
 * Holds a single int attribute, serviceCode, with id 0 and a default of 0, and moves it between
 * the object and an Encoder or a FieldVisitor.
 */
package com.zentaro.blpapi.impl;

public class ServiceCodeAttributes2 implements Attributes2 {

    // PUBLIC CLASS DATA
    static public final AttributeDefinition[] ATTRIBUTE_DEFINITIONS = {         
        new AttributeDefinition(0, 1, "serviceCode")         
    };
    
    // INSTANCE DATA
    private int serviceCode; 
    
    // PUBLIC CONSTRUCTOR:
    public ServiceCodeAttributes2() {
        init();
    }
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
    public void reset() {
        init();
    }    
    public void setServiceCode(int serviceCode) {
        this.serviceCode = serviceCode;
    }    
    
    // PRIVATE ACCESSORS
    private void init() {
        serviceCode = 0;
    }

    // PUBLIC MANIPULATORS
    public AttributeDefinition getAttributeInfo(int attrId) {
        switch(attrId) {
            case 0: return ATTRIBUTE_DEFINITIONS[0];
        }
        return null;
    }
    public int encode(Encoder encoder) {
        // The field is a primitive int, so this call reaches Encoder.visit(int). The value is
        // always written, even while it is still the default 0.
        encoder.visit(serviceCode, ATTRIBUTE_DEFINITIONS[0]);
        return 0;
    }

    public int decode(FieldVisitor visitor, int attributeId) {
        switch (attributeId) {
        case 0:
            // The visitor's return value replaces the field. Any id other than 0 throws
            // IllegalArgumentException here, whereas getAttributeInfo returns null for the same
            // id.
            this.serviceCode = visitor.visit(this.serviceCode, ATTRIBUTE_DEFINITIONS[0]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
        }
        return 0;
    }       
}
