/*
 * Pairs a field name (attribute 0) with a FailureDetail (attribute 1) for the visitor-based encode
 * and decode scheme. getAttributeInfo maps each of the two ids to its static definition and
 * returns null for any other id, while decode throws for one.
 */
package com.zentaro.blpapi.impl;

public class ExceptionInfo implements Attributes2 {
    private String fieldName;
    private FailureDetail errorInfo;
   
    public final static AttributeDefinition[] ATTRIBUTE_DEFINITIONS =
        new AttributeDefinition[] {
                new AttributeDefinition(0, 4, "field", false),
                new AttributeDefinition(1, 0, "errorInfo", false)
    };
    
    public final AttributeDefinition getAttributeInfo(int attributeId) {
        switch(attributeId) {
        case 0:
            return ATTRIBUTE_DEFINITIONS[0];
        case 1:
            return ATTRIBUTE_DEFINITIONS[1];
        }
        
        return null;
    }
    
    public ExceptionInfo() {
        init();
    }
    
    @Override
    public Object clone()
    throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public final void reset() {
        init();
    }
    
    public final int decode(FieldVisitor visitor, int attributeId) {
        switch(attributeId) {
        case 0:
            // Strings are immutable, so the decoded name must come from the visitor's return
            // value.
            fieldName = visitor.visit(this.fieldName, ATTRIBUTE_DEFINITIONS[0]);
            break;
        case 1:
            // The FailureDetail is passed to be filled in place and its reference is kept, so init
            // must have created it beforehand.
            visitor.visit(this.errorInfo, ATTRIBUTE_DEFINITIONS[1]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
        }
        
        return 0;
    }

    public final int encode(Encoder encoder) {
        encoder.visit(this.fieldName, ATTRIBUTE_DEFINITIONS[0]);
        encoder.visit(this.errorInfo, ATTRIBUTE_DEFINITIONS[1]);
        return 0;
    }

    public final String getFieldName() {
        return fieldName;
    }

    public final FailureDetail getErrorInfo() {
        return errorInfo;
    }

    /**
     * Runs from both the constructor and reset. Afterwards errorInfo is a fresh non-null
     * FailureDetail and fieldName is null until decode sets it.
     */
    public final  void init() {
        this.fieldName = null;
        this.errorInfo = new FailureDetail();
    }
}
