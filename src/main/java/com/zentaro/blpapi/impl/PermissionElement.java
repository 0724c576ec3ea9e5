/*
 * Holds two attributes: id 0 is a ServiceEidAttributes permission object and id 1 is an optional
 * Integer update time. encode visits both in id order, while decode handles one attribute per
 * call, selected by its id. reset recreates the permission object and clears the time.
 */
package com.zentaro.blpapi.impl;

public class PermissionElement implements Attributes2 {

    private ServiceEidAttributes permission;
    private Integer lastPermissionUpdateTimeGmt;

    public static final AttributeDefinition[] elementDefinitions = {
            new AttributeDefinition(0,
                    0,
                    "Permission",
                    false),
            new AttributeDefinition(1,
                    0,
                    "LastPermissionUpdateTimeGmt",
                    false) };

    public PermissionElement() {
        init();
    }

    public void reset() {
        init();
    }

    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public AttributeDefinition getAttributeInfo(int attributeId) {
        switch (attributeId) {
        case 0: {
            return elementDefinitions[0];
        }
        case 1: {
            return elementDefinitions[1];
        }
        default:
            return null;
        }
    }

    public int encode(Encoder encoder) {
        encoder.visit(permission, elementDefinitions[0]);
        encoder.visit(lastPermissionUpdateTimeGmt, elementDefinitions[1]);
        return 0;
    }

    public int decode(FieldVisitor visitor, int attributeId) {
        switch (attributeId) {
        case 0:
            // The visit result isn't stored, so decoding relies on the permission object that init
            // created being filled in place.
            visitor.visit(permission, elementDefinitions[0]);
            break;
        case 1:
            // The Integer overload returns the decoded value, which must be assigned back; the
            // field stays null until this attribute is decoded.
            lastPermissionUpdateTimeGmt = visitor.visit(lastPermissionUpdateTimeGmt, elementDefinitions[1]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
        }
        return 0;
    }

    public ServiceEidAttributes getPermission() {
        return permission;
    }

    private void init() {
        permission = new ServiceEidAttributes();
        lastPermissionUpdateTimeGmt = null;
    }
}
