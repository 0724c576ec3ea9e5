/*
 * Holds one of three response bodies (a permission response, a user list response or error info)
 * and records which one is selected in choice. select goes through a private selector that first
 * clears all three bodies through reset, then creates a fresh body and sets choice. encode and
 * decode then pass only the selected body to the encoder or visitor, along with its CHOICES entry.
 * The getters return a body only while it is the current selection and null otherwise.
 */
package com.zentaro.blpapi.impl;

public class ResponseChoice implements Choice {
    public ResponseChoice() {
        init();
    }

    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
    
    public void reset() {
        init();
    }

    /**
     * Returns null for any ordinal outside 0 to 2.
     */
    public AttributeDefinition getElementInfo(int ordinal) {
        switch (ordinal) {
        case CHOICE_PERMISSION_RESPONSE:
            return CHOICES[CHOICE_PERMISSION_RESPONSE];
        case CHOICE_USER_LIST_RESPONSE:
            return CHOICES[CHOICE_USER_LIST_RESPONSE];
        case CHOICE_ERROR_INFO:
            return CHOICES[CHOICE_ERROR_INFO];
        }
        return null;
    }

    /**
     * choice starts at 0, the permission-response ordinal, until select is called, and reset does
     * not change it.
     */
    public int getSelectionId() {
        return choice;
    }

    /**
     * An unknown ordinal returns -1 and leaves the current body and choice as they were. Selecting
     * the ordinal that is already chosen still discards the old body and creates an empty one.
     */
    public int select(int ordinal){
        switch (ordinal) {
        case CHOICE_PERMISSION_RESPONSE:
            selectPermissionResponse();
            break;
        case CHOICE_USER_LIST_RESPONSE:
            selectUserListResponse();
            break;
        case CHOICE_ERROR_INFO:
            selectErrorInfo();
            break;
        default:
            return -1;
        }
        return 0;
    }

    public int encode(Encoder encoder) {
        switch (choice) {
        case CHOICE_PERMISSION_RESPONSE: {
            encoder.visit(permissionResponse,
                    CHOICES[CHOICE_PERMISSION_RESPONSE]);
            break;
        }
        case CHOICE_USER_LIST_RESPONSE: {
            encoder.visit(userListResponse,
                    CHOICES[CHOICE_USER_LIST_RESPONSE]);
            break;
        }
        case CHOICE_ERROR_INFO: {
            encoder.visit(errorInfo, CHOICES[CHOICE_ERROR_INFO]);
            break;
        }
        default:
            return -1;
        }
        return 0;
    }

    /**
     * The visitor's return value is not stored; the existing body object is passed, so any decoded
     * content must be written into that object in place.
     */
    public int decode(FieldVisitor visitor) {
        switch (choice) {
        case CHOICE_PERMISSION_RESPONSE: {
            visitor.visit(
                    permissionResponse,
                    CHOICES[CHOICE_PERMISSION_RESPONSE]);
            break;
        }
        case CHOICE_USER_LIST_RESPONSE: {
            visitor.visit(
                    userListResponse,
                    CHOICES[CHOICE_USER_LIST_RESPONSE]);
            break;
        }
        case CHOICE_ERROR_INFO: {
            visitor.visit(errorInfo, CHOICES[CHOICE_ERROR_INFO]);
            break;
        }
        default:
            return -1;
        }
        return 0;
    }

    /**
     * reset runs before the new body is assigned, because reset nulls all three bodies and would
     * otherwise wipe the one just created.
     */
    private final void selectPermissionResponse(){
        reset();
        this.permissionResponse = new PermissionResponse();
        this.choice = CHOICE_PERMISSION_RESPONSE;
    }
    private final void selectUserListResponse(){
        reset();
        this.userListResponse = new UserListResponse();
        this.choice = CHOICE_USER_LIST_RESPONSE;
    }
    private final void selectErrorInfo(){
        reset();
        this.errorInfo = new ErrorInfoBody();
        this.choice = CHOICE_ERROR_INFO;
    }

    public PermissionResponse getPermissionResponse() {
        if (this.choice == CHOICE_PERMISSION_RESPONSE) {
            return this.permissionResponse;
        }
        return null;
    }

    public ErrorInfoBody getErrorInfo() {
        if (this.choice == CHOICE_ERROR_INFO) {
            return this.errorInfo;
        }
        return null;
    }

    /**
     * Clears only the bodies; choice keeps its value.
     */
    private void init(){
        permissionResponse = null;
        userListResponse = null;
        errorInfo = null;
    }

    public static final int CHOICE_PERMISSION_RESPONSE = 0;

    public static final int CHOICE_USER_LIST_RESPONSE = 1;

    public static final int CHOICE_ERROR_INFO = 2;

    /**
     * Each position must equal its CHOICE_ ordinal, because every method indexes the array by that
     * constant.
     */
    public static final AttributeDefinition [] CHOICES = {
        new AttributeDefinition(
            ResponseChoice.CHOICE_PERMISSION_RESPONSE,
            0,
            "PermissionResponse"),
        new AttributeDefinition(
            ResponseChoice.CHOICE_USER_LIST_RESPONSE,
            0,
            "UserListResponse"),
        new AttributeDefinition(
            ResponseChoice.CHOICE_ERROR_INFO,
            0,
            "ErrorInfo")
        };
    private PermissionResponse permissionResponse;
    private UserListResponse userListResponse;
    private ErrorInfoBody errorInfo;
    /**
     * userListResponse has no getter in this class and is reached only through encode and decode.
     */
    private int choice;
}
