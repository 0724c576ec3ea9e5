/*
 * Holds a permission service name and a list of int ids and exposes them as two numbered fields, 0
 * and 1. Their definitions sit at the same indexes of ELEMENT_DEFS, so a generic encoder or field
 * visitor can walk them by id.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class ServicePermissions implements Attributes2 {
    private String     permissionService;
    private ArrayList<Integer> eids;

    public static final AttributeDefinition  ELEMENT_DEFS[] = {
        new AttributeDefinition(0,
            4, "permissionService"),
        new AttributeDefinition(1,
            0, "eids", false,
                new Integer(0), Schema.Datatype.INT32)
    };

    public ArrayList<Integer> getEids() {
        return eids;
    }

    public ServicePermissions() {
        init();
    }

    public int encode(Encoder encoder) {
        encoder.visit(permissionService,ELEMENT_DEFS[0]);
        encoder.visit(eids, ELEMENT_DEFS[1]);
        return 0;
    }

    public void setPermissionService(String permissionService) {
        this.permissionService = permissionService;
    }

    public AttributeDefinition getAttributeInfo(int fieldId) {
        switch(fieldId) {
            case 0:
                return ELEMENT_DEFS[0];
            case 1:
                return ELEMENT_DEFS[1];
            default:
                return null;
        }
    }

    /**
     * Field 0 takes the visitor's returned string. Field 1 passes the existing list and discards
     * any return, so decoded ids are kept only if the visitor adds them to that list. Unknown ids
     * are ignored, and 0 is returned either way.
     */
    public int decode(FieldVisitor decoder, int fieldId) {
        switch(fieldId) {
            case 0:
                permissionService= decoder.visit(permissionService,
                                                 ELEMENT_DEFS[0]);
                break;
            case 1:
                decoder.visit(eids, ELEMENT_DEFS[1]);
                break;
        }
        return 0;
    }

    public void reset() {
        init();
    }

    /**
     * Defaults are an empty name and a new empty list; reset goes through here too, so a decoded
     * instance can be reused.
     */
    private void init() {
        permissionService = "";
        eids= new ArrayList<Integer>();
    }

    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * For example, name svc with ids 7 and 9 prints PermissionService = svc; eids = 7 9.
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("PermissionService = ");
        buf.append(permissionService);
        buf.append("; eids =");
        for(int i=0; i<eids.size(); ++i) {
            buf.append(" ");
            buf.append(eids.get(i));
        }
        return buf.toString();
    }
}
