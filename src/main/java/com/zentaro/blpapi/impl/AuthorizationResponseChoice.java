/*
 * Holds one of three alternatives, a SubscriptionFailureInfo, an Integer code or a
 * PermissionElement, and tracks the live one in selectionId, which is -1 when none is selected.
 * Choosing goes only through select(int). Each private select method resets all three fields and
 * then puts in a fresh default object, so the previous alternative's value is always discarded.
 * encode and decode pass only the selected field to the visitor and return -1 while selectionId is
 * -1.
 */
package com.zentaro.blpapi.impl;

@SuppressWarnings("unchecked")
public class AuthorizationResponseChoice implements Choice {
    private SubscriptionFailureInfo resultCode;
    private Integer noUpdateRequiredCode;
    private PermissionElement permissionResponse;
    private int selectionId;
    
    public final static AttributeDefinition[] selectionDefinitions = {
        new AttributeDefinition(0, 0, "ResultCode"),
        new AttributeDefinition(1, 1, "NoUpdateRequired"),
        new AttributeDefinition(2, 0, "PermissionResponse")
    };
    
    public AuthorizationResponseChoice() {
        init();
    }
    
    @Override
    public Object clone() throws java.lang.CloneNotSupportedException {
        throw new java.lang.CloneNotSupportedException();
    }
    
    public void  reset() {
        init();
    }
    
    public AttributeDefinition  getElementInfo(int id) {
        switch(id) {
          case 0: return selectionDefinitions[0];
          case 1: return selectionDefinitions[1];
          case 2: return selectionDefinitions[2];
        }
        return null;
    }
    
    public int  getSelectionId() {
        return selectionId;
    }
    /**
     * A valid id always replaces whatever was selected before. An unknown id returns -1 and leaves
     * the current selection and its value unchanged.
     */
    public int select(int selectionId) {
        switch (selectionId){
          case 0:
            selectResultCode();
            return 0;
          case 1:
            selectNoUpdateRequired();
            return 0;
          case 2:
            selectPermissionResponse();
            return 0;
        }
        return -1;
    }
    
    /**
     * Returns 0 once a value has been handed to the writer, whatever the writer did with it.
     */
    public int encode(Encoder writer) {
        switch (selectionId) {
          case 0:
            writer.<SubscriptionFailureInfo>visit(resultCode, selectionDefinitions[0]);
            return 0;
          case 1:
            writer.<Integer>visit(noUpdateRequiredCode, selectionDefinitions[1]);
            return 0;
          case 2:
            writer.<PermissionElement>visit(permissionResponse, selectionDefinitions[2]);
            return 0;
        }        
        return -1;
    }
    
    public int decode(FieldVisitor reader) {
        switch (selectionId) {
          case 0:
            reader.<SubscriptionFailureInfo>visit(resultCode,selectionDefinitions[0]);
            return 0;
          case 1:
            // Only the Integer alternative stores the reader's return value. The other two keep
            // the objects that were allocated when they were selected.
            noUpdateRequiredCode = reader.<Integer>visit(noUpdateRequiredCode, selectionDefinitions[1]);
            return 0;
          case 2:
            reader.<PermissionElement>visit(permissionResponse,selectionDefinitions[2]);
            return 0;
        }
        return -1;
    }
    
    final private void  selectResultCode() {
        reset();
        resultCode = new SubscriptionFailureInfo();
        selectionId = 0;
    }
    
    final private void  selectNoUpdateRequired() {
        reset();
        // Starts at 0, so encoding right after select(1) writes 0 rather than null.
        noUpdateRequiredCode = new Integer(0);
        selectionId = 1;
    }
    
    final private void  selectPermissionResponse() {
        reset();
        permissionResponse = new PermissionElement();
        selectionId = 2;
    }

    /**
     * Returns null unless alternative 0 is selected. getPermissionResponse below does the same for
     * alternative 2.
     */
    public SubscriptionFailureInfo  getResultCode() {
        if (selectionId == 0)
            return resultCode;
        return null;
    }
    
    public PermissionElement  getPermissionResponse() {       
        if (selectionId == 2)
            return permissionResponse;
        return null;
    }
    
    /**
     * Private, so the constructor and reset are the only ways to clear the selection.
     */
    private void init() {
        selectionId = -1;
        resultCode = null;
        noUpdateRequiredCode = null;
        permissionResponse = null;
    }
}
