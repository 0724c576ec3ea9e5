/*
 * Models a choice with a single alternative, id 0, which holds a UserServiceInfo. selectionId
 * stays -1 until select(0) or createSelection builds a new selection. encode, decode and
 * getSelection act only when alternative 0 is selected.
 */
package com.zentaro.blpapi.impl;

public class PermissionRequestChoice implements Choice {
    // PUBLIC CLASS DATA
    public static final AttributeDefinition[] DEFINITIONS = new AttributeDefinition[] {
        new AttributeDefinition(0, 0, "PermissionRequest"),
    };

    // PRIVATE DATA:
    private UserServiceInfo selection;
    private int selectionId;
    
    // PUBLIC CONSTRUCTOR:
	public PermissionRequestChoice() {
		init();
	}
    // PUBLIC METHODS:
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();		
	}
	public void reset() {
		init();		
	}
	public AttributeDefinition getElementInfo(int elementId) {
		switch(elementId) {
		case 0:
			return DEFINITIONS[0];
		}
		return null;
	}	
	public int getSelectionId() {
		return selectionId;
	}
    /**
     * Any index other than 0 returns -1 and leaves the current selection as it was.
     */
    public int select(int idx) {
		switch(idx) {
		case 0:
			createSelection();
			return 0;
		}
		return -1;
	}
	public int encode(Encoder encoder) {
		// With nothing selected, the encoder is not called and -1 is returned.
		switch(selectionId) {
		case 0:
			encoder.visit(selection, DEFINITIONS[0]);
			return 0;
		}
		return -1;
	}
	public int decode(FieldVisitor visitor) {
		switch(selectionId) {
		case 0:
			visitor.visit(selection, DEFINITIONS[0]);
			return 0;
		}
		return -1;
	}
	
	public final void createSelection() {
        // Resetting first drops any earlier selection, so selecting again always starts from a new
        // UserServiceInfo.
        reset();
        selection = new UserServiceInfo();
        selectionId = 0;
    }    
    public UserServiceInfo getSelection() {
        if (selectionId == 0) {
        	return selection;
        }
    	return null;
    }
   
	// PRIVATE ACCESSORS
	private void init() {
		selectionId = -1;
		selection = null;
	}
}
