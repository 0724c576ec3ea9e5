/*
 * Holds one of two alternatives, a revoked ErrorInfoAttributes or a permission-changed
 * EidAttributes, with selectionId telling which one is set. select and the selectX methods clear
 * both alternatives and create a fresh object for the chosen one. decode and encode then visit
 * only that object. A selectionId of -1 means nothing is selected, and decode and encode return -1
 * in that state.
 */
package com.zentaro.blpapi.impl;

public class PermissionStatus implements Choice {

	public static final AttributeDefinition SELECTION_DEFS[] = {
	    new AttributeDefinition(0, 0, "revokedValue"),
	    new AttributeDefinition(1, 0, "permissionChangedValue"),
	};

	private int selectionId;
	private ErrorInfoAttributes revokedChoice;
	private EidAttributes permissionChangedChoice;

	public PermissionStatus() {
		init();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public final void reset() {
		init();
	}

	/**
	 * Returns null for IDs other than 0 and 1.
	 */
	public final AttributeDefinition getElementInfo(int attributeid) {
		switch (attributeid) {
		case 0:
			return SELECTION_DEFS[0];
		case 1:
			return SELECTION_DEFS[1];
		}
		return null;
	}

	/**
	 * Returns -1 for an unknown ID and leaves the current selection untouched.
	 */
	public final int select(int selectionId) {
		switch (selectionId) {
		case 0:
			selectRevoked();
			break;
		case 1:
			selectPermissionChanged();
			break;
		default:
			return -1;
		}
		return 0;
	}

	public final void selectRevoked() {
		// reset clears the other alternative first, so afterwards only the chosen alternative is
		// non-null.
		reset();
		revokedChoice = new ErrorInfoAttributes();
		selectionId = 0;
	}

	public final void selectPermissionChanged() {
		reset();
		permissionChangedChoice = new EidAttributes();
		selectionId = 1;
	}

	/**
	 * Unlike the attribute classes, the visitor's result is not assigned back; the visitor
	 * receives the selected object itself.
	 */
	public final int decode(FieldVisitor visitor) {
		switch (selectionId) {
		case 0:
			visitor.visit(revokedChoice, SELECTION_DEFS[0]);
			break;
		case 1:
			visitor.visit(permissionChangedChoice, SELECTION_DEFS[1]);
			break;
		default:
			return -1;
		}
		return 0;
	}

	public final int getSelectionId() {
		return selectionId;
	}

	public final int encode(Encoder encoder) {
		switch (selectionId) {
		case 0:
			encoder.visit(revokedChoice, SELECTION_DEFS[0]);
			break;
		case 1:
			encoder.visit(permissionChangedChoice, SELECTION_DEFS[1]);
			break;
		default:
			return -1;
		}
		return 0;
	}

	public final ErrorInfoAttributes getRevoked() {
		// Returns null unless revoked is the current selection.
		if (selectionId == 0)
			return revokedChoice;
		return null;
	}

	public final EidAttributes getPermissionChanged() {
		if (selectionId == 1)
			return permissionChangedChoice;
		return null;
	}

	public void init() {
		selectionId = -1;
		revokedChoice = null;
		permissionChangedChoice = null;
	}
}
