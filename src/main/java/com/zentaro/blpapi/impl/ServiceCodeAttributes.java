/*
 * Holds a single integer attribute, serviceCode, described by the one static AttributeDefinition
 * at id 0. Construction and reset both set it to 0. encode writes it through the encoder, and
 * decode reads it back only for id 0 and rejects any other id. Cloning is refused.
 */
package com.zentaro.blpapi.impl;

public class ServiceCodeAttributes implements Attributes2 {
    public ServiceCodeAttributes() {
        init();
    }
    
    public void reset() {
        init();
    }
    
    private void init() {
        serviceCode = 0;
    }
    
    public void setServiceCode(int serviceCode) {
        this.serviceCode = serviceCode;
    }
 
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
    
    public AttributeDefinition getAttributeInfo(int id) {
        // Unlike decode, an unknown id gives null here rather than an exception.
        switch (id) {
            default:
                return null;
            case 0:
                return attributeDefinitions[0];
        }
    }

    public int encode(Encoder encoder) {
        encoder.visit(serviceCode, attributeDefinitions[0]);
        // Returns 0 on every call; the value itself goes out through the visit call.
        return 0;
    }

    public int decode(FieldVisitor decoder, int id) {
        switch (id) {
            default:
                throw new IllegalArgumentException(
                        "Invalid attributeid: " + id);
            case 0:
                serviceCode = decoder.visit(
                        serviceCode, attributeDefinitions[0]);
                return 0;
        }
    }

    private int serviceCode;

    public static final AttributeDefinition attributeDefinitions[] =
        new AttributeDefinition[1];

    static {
        attributeDefinitions[0] = new AttributeDefinition(0, 1, "serviceCode");
    }
}
