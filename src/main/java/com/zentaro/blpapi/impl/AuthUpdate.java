/*
 * Holds a decoded error code and a nested PermissionStatus, and exposes both to field visitors by
 * attribute id. decode is called once per tag id: id 0 replaces the code with the visitor's return
 * value, and id 1 hands the visitor the existing nested object. encode writes both fields in table
 * order. reset sets the code back to 0 and creates a fresh nested object.
 */
package com.zentaro.blpapi.impl;

/**
 * Schema node holding an error code and auth update information.
 */
public class AuthUpdate implements Attributes2 {
    /**
     * Representation of the inner attributes of 
     * <b>AuthUpdate</b> element.
     */
    private int errorCode;
    private PermissionStatus authUpdateInfo;
    
    public final static AttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
        new AttributeDefinition(0, 1, "errorCode", false),
        new AttributeDefinition(1, 0, "authUpdateInfo")
    };

    public AttributeDefinition getAttributeInfo(int attrId) {
        switch (attrId) {
        case 0: return ATTRIBUTE_DEFINITIONS[0];
        case 1: return ATTRIBUTE_DEFINITIONS[1];
        default: return null;
        }
    }

    public AuthUpdate() 
    {
        init();
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }

    @Override
    public final void reset() {
        init();
    }

    @Override
    public final int decode(FieldVisitor attrReader, int tagId) {
        switch(tagId) {
        case 0:
        	errorCode = attrReader.visit(errorCode,
                ATTRIBUTE_DEFINITIONS[0]);
            break;
        case 1:
        	// The return value is not kept, so the decoded data reaches this object only through
        	// the PermissionStatus created by init. init must therefore have run before decode.
        	attrReader.visit(authUpdateInfo,
                ATTRIBUTE_DEFINITIONS[1]);
            break;
        default:
            // Any tag id other than 0 or 1 throws here, while getAttributeInfo returns null for
            // the same id.
            throw new IllegalArgumentException("Invalid attributeid: "
                    + tagId);
        }
        return 0;
    }


    @Override
    public final int encode(Encoder attrWriter) {
    	attrWriter.visit(errorCode,
            ATTRIBUTE_DEFINITIONS[0]);
        attrWriter.visit(authUpdateInfo,
            ATTRIBUTE_DEFINITIONS[1]);
        return 0;
    }


    public int getErrorCode() {
        return errorCode;
    }
    
    public PermissionStatus getAuthUpdateInfo() {
        return authUpdateInfo;
    }
    
    private final void init() {
        errorCode = 0;
        authUpdateInfo = new PermissionStatus();
    }

}
