/*
 * Wraps one int attribute, the service code with id 0, for the visitor-based encode and decode
 * scheme. The value starts at 0 and changes through setServiceCode or decode.
 */
package com.zentaro.blpapi.impl;

public class ServiceCodeElement implements Attributes2 {
    private int serviceCode;
    
    public final static AttributeDefinition[] ATTRIBUTE_DEFINITIONS =
        new AttributeDefinition[] {
                new AttributeDefinition(0, 1, "serviceCode")
    };
    
    public ServiceCodeElement() {
        init();
    }    
    
    public void reset() {
        init();
    }

    
    private void init() {
        this.serviceCode = 0;
    }
    
    public void setServiceCode(int serviceCode) {
        this.serviceCode = serviceCode;
    }
    
       
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public AttributeDefinition getAttributeInfo(int attributeId) {
        switch(attributeId) {
        case 0:
            return ATTRIBUTE_DEFINITIONS[0];
        default:
            // Unknown ids return null here, whereas decode throws IllegalArgumentException for
            // them.
            return null;
        }
    }

    /**
     * Returns 0 whatever the encoder writes.
     */
    public int encode(Encoder encoder) {
        encoder.visit(this.serviceCode, ATTRIBUTE_DEFINITIONS[0]);
        return 0;
    }


    public int decode(FieldVisitor visitor, int attributeId) {
        switch(attributeId) {
        case 0:
            // The int is passed by value, so the decoded value is taken from the return value of
            // visit.
            this.serviceCode = visitor.visit(this.serviceCode,
                                             ATTRIBUTE_DEFINITIONS[0]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
        }
        
        return 0;

    }    
}
