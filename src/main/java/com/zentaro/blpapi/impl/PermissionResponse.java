/*
 * Attributes2 holder whose only state is the permissions list. Both encode and decode pass that
 * same list object, not a copy, to the encoder or visitor.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

/**
 * Holds one attribute, id 0, named "Permissions": a sequence whose elements are ServiceEntitlements
 * values.
 */
public class PermissionResponse implements Attributes2 {
    private ArrayList<ServiceEntitlements> permissions;
    
    public PermissionResponse() {init();};
    @Override
    public Object clone() throws CloneNotSupportedException {throw new CloneNotSupportedException();}
    /**
     * After reset the field refers to a fresh empty list, so callers holding the old list from
     * getPermissions keep the old contents.
     */
    public void reset() {init();};
    /**
     * Returns the sole definition for id 0 and null for any other id, whereas decode rejects other
     * ids with IllegalArgumentException.
     */
    public AttributeDefinition getAttributeInfo(int id) {
        switch (id) {
            case 0: return DEFINITIONS[0];
            default: return null;
        }
    }    

    public int encode(Encoder enc) {
        enc.visit(permissions, DEFINITIONS[0]);
        return 0;
    }
    public int decode(FieldVisitor vis, int which) {
        switch (which) {
            case 0: vis.visit(permissions, DEFINITIONS[0]);
        	        return 0;
            default: throw new IllegalArgumentException("Invalid attributeid: " + which);
        }
    }    

    public ArrayList<ServiceEntitlements> getPermissions() { return permissions; }
    public final static AttributeDefinition[] DEFINITIONS = {new AttributeDefinition (0, 0, "Permissions", false, new ServiceEntitlements(), Schema.Datatype.SEQUENCE),};
    private final void init() {
	    permissions = new ArrayList<ServiceEntitlements>(); 
    }
}
