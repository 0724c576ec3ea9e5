package com.zentaro.blpapi.impl;

/**
 * Holds at most one of errorInfo or token; selectionId is 0 for errorInfo, 1 for token and -1 when
 * nothing is selected.
 */
public class ErrorOrTokenChoice implements Choice {

	private ErrorInfo errorInfo;
	private String token;

	private int selectionId;

	public static final AttributeDefinition[] ATTRIBUTES = {
		new AttributeDefinition(        0,     0,    "errorInfo"),
		new AttributeDefinition(        1,     4,         "token")
	};

	public ErrorOrTokenChoice() {
		init();
	}

	/** Raw cloning not available in this object */
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public final void reset() {
		init();
	}

	//"Public" methods

	/** Return the Attribute values for the given attribute ordinal. */
	public final AttributeDefinition getElementInfo(int attributeId) {
		switch(attributeId) {
			case 0: return ATTRIBUTES[0];
			case 1: return ATTRIBUTES[1];
		}
		return null;
	}

	/** Select the Choice corresponding to the ordinal supplied. */
	public final int select(int selection) {
		switch (selection) {
			case 0:
				selectErrorInfo();
				break;
			case 1:
				selectToken();
				break;
			default:
				return -1;	
		}
		return 0;
	}

	//Implementation Methods

	/** Choose the error info element */
	public final void selectErrorInfo() {
		// Reset first so the value of the other branch is cleared before the new one is set.
		reset();
		errorInfo = new ErrorInfo();
		selectionId = 0;
	}

	/** Choose the token element */
	public final void selectToken() {
		reset();
		token = "";
		selectionId = 1;
	}

	//Decoding functions

	/** Calls back on the visitor appropriately, depending on the current selection ID. */
	public final int decode(FieldVisitor visitor) {
		switch(selectionId) {
			case 0: {
				visitor.visit(errorInfo, ATTRIBUTES[0]);
				break;
			}
			case 1: {
				// The visitor returns the decoded string, which must be stored back because
				// strings cannot be filled in place.
				this.token = visitor.visit(token, ATTRIBUTES[1]);
				break;
			}
			// With no selection made, nothing is decoded or encoded and -1 is returned.
			default: return -1;			
		}
		return 0;
	}

	//Encoding functions

	/** Returns the selection ID of the Choice. */
	public final int getSelectionId() {
		return this.selectionId;
	}

	/** Encode the current selection only. */
	public final int encode(Encoder encoder) {

		switch(selectionId) {
			case 0: {
				encoder.visit(errorInfo, ATTRIBUTES[0]);
				break;
			}
			case 1: {
				encoder.visit(token, ATTRIBUTES[1]);
				break;
			}
			default: return -1;			
		}
		return 0;
	}

	public final ErrorInfo getErrorInfo() {
		// Guarded so a stale value is never returned for the branch that is not selected.
		if(selectionId==0) return errorInfo;
		else return null;
	}

	public final String getToken() {
		if(selectionId==1) return token;
		else return null;
	}

	public void init() {
		selectionId = -1;
		errorInfo = null;
		token = "";
	}

	public boolean isErrorInfo() {
		return 0 == selectionId;
	}

	public boolean isToken() {
		return 1 == selectionId;
	}

}
