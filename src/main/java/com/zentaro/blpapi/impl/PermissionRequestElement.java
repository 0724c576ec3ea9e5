/*
 * A choice with a single alternative, a PermissionRequest under selector 0. selectionId stays -1
 * until select(0) or createSelection runs. While it is -1, encode and decode visit nothing and
 * return -1, and getPermissionRequest returns null.
 */
package com.zentaro.blpapi.impl;

public class PermissionRequestElement implements Choice {
    private PermissionRequest permissionRequest;
    private int selectionId;

    public static final AttributeDefinition[] PERMISSION_REQUEST_INFO = {new AttributeDefinition(0x0, 0x0, "PermissionRequest")};

    public PermissionRequestElement() {
        init();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public void reset() {
        init();
    }

    /**
     * Returns null for any selector other than 0.
     */
    public AttributeDefinition getElementInfo(int selector) {
        switch(selector) {
            case 0x0:
                return PERMISSION_REQUEST_INFO[0];
        }

        return null;
    }

    public int getSelectionId() {
        return selectionId;
    }

    /**
     * Selecting discards any earlier request and starts from a new, empty PermissionRequest. Other
     * selectors return -1 and change nothing.
     */
    public int select(int selector) {
        switch(selector) {
            case 0x0:
                this.createSelection();
                return 0x0;
        }

        return -1;
    }

    public int encode(com.zentaro.blpapi.impl.Encoder encoder) {
        switch(selectionId) {
            case 0x0:
                encoder.visit(permissionRequest, PERMISSION_REQUEST_INFO[0]);
                return 0x0;
        }

        return -1;
    }

    public int decode(FieldVisitor visitor) {
        switch(selectionId) {
            case 0x0:
                visitor.visit(permissionRequest, PERMISSION_REQUEST_INFO[0]);
                return 0x0;
        }

        return -1;
    }

    /**
     * Resets first so the old request is cleared before the new one is installed.
     */
    public final void createSelection() {
        reset();
        permissionRequest = new PermissionRequest();
        selectionId = 0x0;
    }

    public PermissionRequest getPermissionRequest() {
        if (selectionId == 0x0) {
            return permissionRequest;
        }

        return null;
    }

    private void init() {
        selectionId = -1;
        permissionRequest = null;
    }

}
