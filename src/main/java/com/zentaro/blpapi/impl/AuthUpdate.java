package com.zentaro.blpapi.impl;

/**
 * Schema node holding an error code and auth update information.
 */
public class AuthUpdate implements SchemaNode {
    /**
     * Representation of the inner attributes of 
     * <b>AuthUpdate</b> element.
     */
    private int errorCode;
    private PermissionStatus authUpdateInfo;
    
    /**
     * The array index equals the attribute id, and decode and getAttributeInfo rely on that.
     */
    public final static ElementDef[] ATTRIBUTE_DEFINITIONS = {
        new ElementDef(0, 1, "errorCode", false),
        new ElementDef(1, 0, "authUpdateInfo")
    };

    public ElementDef getAttributeInfo(int attrId) {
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
    public final int decode(AttributeReader attrReader, int tagId) {
        switch(tagId) {
        case 0:
        	errorCode = attrReader.b(errorCode,
                ATTRIBUTE_DEFINITIONS[0]);
            break;
        case 1:
        	// The return value is dropped, so decoding fills the existing PermissionStatus; init
        	// must create it first.
        	attrReader.b(authUpdateInfo,
                ATTRIBUTE_DEFINITIONS[1]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: "
                    + tagId);
        }
        return 0;
    }


    @Override
    public final int encode(AttributeWriter attrWriter) {
    	attrWriter.a(errorCode,
            ATTRIBUTE_DEFINITIONS[0]);
        attrWriter.a(authUpdateInfo,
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
        // reset swaps in a new PermissionStatus, so one taken from getAuthUpdateInfo earlier no
        // longer belongs to this node.
        authUpdateInfo = new PermissionStatus();
    }

}
