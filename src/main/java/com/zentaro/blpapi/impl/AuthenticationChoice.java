/*
 * Holds one of two alternatives, an AppKeyAttributes value or a string, and keeps the live one's
 * index in selectionId, where -1 means nothing is selected. Every select path calls reset first,
 * so at most one field is non-null at a time. encode and decode then pass only the live field,
 * with its AttributeDefinition, to the visitor and return -1 while nothing is selected.
 */
package com.zentaro.blpapi.impl;

@SuppressWarnings("unchecked")
public class AuthenticationChoice implements Choice {
    private AppKeyAttributes appNameAndKey;
    private String digitalSignature;
    private int selectionId;
    
    /**
     * The index in this array is the selection id that select, encode and decode switch on.
     */
    public static final AttributeDefinition[] selectionDefinitions = {
        new AttributeDefinition(0, 0, "appNameAndKey"),
        new AttributeDefinition(1, 0, "digitalSignature")
    };
    
    public AuthenticationChoice() {
        init();
    }
    
    @Override
    public Object clone() throws java.lang.CloneNotSupportedException {
        throw new java.lang.CloneNotSupportedException();
    }
    
    final public void reset() {
        init();
    }
    
    final public AttributeDefinition getElementInfo(int id) {
        switch (id) {
            case 0: return selectionDefinitions[0];
            case 1: return selectionDefinitions[1];
        }
        return null;
    }
    
    /**
     * Ids 0 and 1 return 0. Any other id returns -1 and leaves the current selection as it was,
     * because reset is never reached.
     */
    final public int select(int selectionId) {
        switch (selectionId) {
            case 0:
                selectAppNameAndKey();
                return 0;
            case 1:
                // Choosing id 1 through select stores a new empty string as the starting value.
                selectDigitalSignature(new String());
                return 0;
            default:
                return -1;
        }
    }
    
    final public void  selectAppNameAndKey() {
        reset();
        appNameAndKey = new AppKeyAttributes();
        selectionId = 0;
    }
    
    
    final public void  selectDigitalSignature(String digitalSignature_) {
        reset();
        digitalSignature = digitalSignature_;
        selectionId = 1;
    }
    
    final public int decode(FieldVisitor reader) {
        switch (selectionId) {
            case 0:
                // The reader's return value is not kept here, so the AppKeyAttributes object made
                // by selectAppNameAndKey stays in the field. For the string alternative below, the
                // returned value replaces the field.
                reader.<AppKeyAttributes>visit(appNameAndKey, selectionDefinitions[0]);
                return 0;
            case 1:
                digitalSignature = reader.<String>visit(digitalSignature, selectionDefinitions[1]);
                return 0;
            default:
                return -1;
        }
    }
    
    final public int getSelectionId() {
        return selectionId;
    }
    
    final public int encode(Encoder writer) {
        switch (selectionId) {
            case 0:
                writer.<AppKeyAttributes>visit(appNameAndKey,selectionDefinitions[0]);
                return 0;
            case 1:
                writer.<String>visit(digitalSignature,selectionDefinitions[1]);
                return 0;
            default:
                return -1;
        }
    }
    
    /**
     * Returns null unless alternative 0 is selected.
     */
    final public AppKeyAttributes getAppNameAndKey() {
        if (selectionId == 0) {
            return appNameAndKey;
        }
        return null;
    }
    
    
    /**
     * It is public, so calling it directly also drops the selection, just as reset does.
     */
    public void init() {
        selectionId = -1;
        appNameAndKey = null;
        digitalSignature = null;
    }
}
