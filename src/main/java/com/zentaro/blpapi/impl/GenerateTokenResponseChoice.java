/*
 * Wraps a single alternative, an ErrorOrTokenChoice, in the same selection scheme as the other
 * choice types. selectionId stays -1 until select(0) or selectGenerateTokenResponse puts in a new
 * ErrorOrTokenChoice and sets it to 0. encode and decode then pass that object to the visitor, and
 * both return -1 while nothing is selected.
 */
package com.zentaro.blpapi.impl;

@SuppressWarnings("unchecked")
public class  GenerateTokenResponseChoice implements Choice {
    private ErrorOrTokenChoice tokenResponse;
    private int selectionId;
    
    public static final AttributeDefinition[] selectionDefinitions = {
        new AttributeDefinition(0,0,"generateTokenResponse")
    };
    
    public GenerateTokenResponseChoice() {
        init();
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
    
    final public void  reset() {
        init();
    }
    
    final public AttributeDefinition  getElementInfo(int id) {
        switch(id) {
            case 0: return selectionDefinitions[0];
        }
        return null;
    }
    
    /**
     * Any id other than 0 returns -1 and leaves the current state as it was.
     */
    final public int  select(int id) {
        switch(id) {
            case 0:
                selectGenerateTokenResponse();
                return 0;
            default:
                return -1;
        }
    }
    
    /**
     * Calling this again discards the previous ErrorOrTokenChoice along with anything decoded into
     * it.
     */
    final public void  selectGenerateTokenResponse() {
        reset();
        tokenResponse = new ErrorOrTokenChoice();
        selectionId = 0;
    }
    
    final public int  decode(FieldVisitor reader) {
        switch(selectionId) {
            case 0:
                // The reader's return value is not kept, so the object allocated on selection
                // stays in the field.
                reader.<ErrorOrTokenChoice>visit(tokenResponse, selectionDefinitions[0]);
                return 0;
            default:
                return -1;
        }
    }
    
    final public int  getSelectionId() {
        return selectionId;
    }
    
    final public int  encode(Encoder writer) {
        switch(selectionId) {
            case 0:
                writer.<ErrorOrTokenChoice>visit(tokenResponse, selectionDefinitions[0]);
                return 0;
            default:
                return -1;
        }
    }
    
    /**
     * Returns null until alternative 0 has been selected.
     */
    final public ErrorOrTokenChoice  getGenerateTokenResponse() {
        if (selectionId == 0)
            return tokenResponse;
        return null;
    }
    
    public void init() {
        selectionId = -1;
        tokenResponse = null;
    }
    
}
