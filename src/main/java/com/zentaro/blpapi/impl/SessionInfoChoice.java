/*
 * Holds a two-way choice between a logon info element and a directory service info element,
 * tracked by selectionId: -1 for none, 0 or 1 for an alternative. Selecting an alternative first
 * resets both fields, then creates a fresh object for the chosen one, so at most one field is
 * non-null. decode and encode act only on the current selection and return -1 when nothing is
 * selected. The getters return null for whichever alternative is not selected.
 */
package com.zentaro.blpapi.impl;

public class SessionInfoChoice implements Choice {
	private UserAuthInfo logonInfo;
	private UserPropertyElement directoryServiceInfo;
	private int selectionId;

	public static final AttributeDefinition[] SELECTION_DEFS = {
		new AttributeDefinition(0, 0, "logonInfo"),
		new AttributeDefinition(1, 0, "directoryServiceInfo")
	};

	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public SessionInfoChoice() {
		super();
		init();
	}

	public final AttributeDefinition getElementInfo(int selIdx) {
		switch (selIdx)
		{
		    case 0: return SELECTION_DEFS[0];
		    case 1: return SELECTION_DEFS[1];
		    default: return null;
		}
	}

	public final int select(int selIdx) {
		switch (selIdx)
		{
        case 0: selectLogonInfo(); break;
        case 1: selectDirectoryServiceInfo(); break;
	    // An unknown index returns -1 and leaves the current selection untouched, whereas the
	    // select methods always reset.
	    default: return -1;
		}

        return 0;
	}

	public final void selectLogonInfo() {
		reset();
		logonInfo = new UserAuthInfo();
		selectionId = 0;
	}

	public final void selectDirectoryServiceInfo() {
		reset();
		directoryServiceInfo = new UserPropertyElement();
		selectionId = 1;
	}

	public void init()
	{
		selectionId = -1;
		logonInfo = null;
		directoryServiceInfo = null;
	}

	public final void reset() {
		init();
	}

	public final int decode(FieldVisitor attrRd) {
		switch (selectionId)
		{
        case 0:
            // The visitor works on the object created by select, so a select call must come before
            // decode.
            attrRd.visit(logonInfo, SELECTION_DEFS[0]);
            break;
        case 1:
            attrRd.visit(directoryServiceInfo, SELECTION_DEFS[1]);
            break;
        default: return -1;
		}

		return 0;
	}

	public final int getSelectionId() {
		return selectionId;
	}

	public final int encode(Encoder attrWr) {
		switch (selectionId) {
        case 0:
            attrWr.visit(logonInfo, SELECTION_DEFS[0]);
            break;
        case 1:
            attrWr.visit(directoryServiceInfo, SELECTION_DEFS[1]);
            break;
        default: return -1;
		}
		return 0;
	}

	public final UserAuthInfo getLogonInfo() {
		return selectionId == 0 ? logonInfo : null;
	}

	public final UserPropertyElement getDirectoryServiceInfo() 
	{
		return selectionId == 1 ? directoryServiceInfo : null;
	}
}
