/*
 * Carries a resolveRequired flag and a list of ResubscriptionEntry objects for visitor-driven
 * decoding and encoding. Attribute IDs 0 and 1 index ATTRIBUTE_DEFS. init starts with false and a
 * new empty list, and reset calls it again.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public final class ResubscriptionInfo implements Attributes2 {

	/**
	 * Returns null for any ID other than 0 and 1.
	 */
	public AttributeDefinition getAttributeInfo(int attrId) {
		switch (attrId) {
			case 0: return ATTRIBUTE_DEFS[0];
			case 1: return ATTRIBUTE_DEFS[1];
		default:
		}
		return null;
	}

	/**
	 * The second definition carries a ResubscriptionEntry instance and the SEQUENCE type, which
	 * the visitor and encoder receive along with the list.
	 */
	public static final AttributeDefinition ATTRIBUTE_DEFS[] = {
		new AttributeDefinition(0, 1, "resolveRequired", false),
		new AttributeDefinition(1, 0, "resubscriptionList", false, 
	    		 new ResubscriptionEntry(), Schema.Datatype.SEQUENCE),
	};

	private boolean resolveRequired;
	private ArrayList<ResubscriptionEntry> resubscriptionList;

	public ResubscriptionInfo() {
		init();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public final void reset() {
		init();
	}

	public final int decode(FieldVisitor visitor, int attributeid) {
		switch (attributeid) {
		case 0:
			resolveRequired = visitor.visit(resolveRequired, ATTRIBUTE_DEFS[0]);
			break;
		case 1:
			// The field is not reassigned: the visitor receives the existing list object, and
			// getResubscriptionList hands out that same object.
			visitor.visit(resubscriptionList, ATTRIBUTE_DEFS[1]);
			break;
		default:
			throw new IllegalArgumentException("Invalid attributeid: " + attributeid);
		}
		return 0;
	}

	public final void setResolveRequired(boolean resolveRequired) {
		this.resolveRequired = resolveRequired;
	}

	public final int encode(Encoder encoder) {
		encoder.visit(resolveRequired, ATTRIBUTE_DEFS[0]);
		encoder.visit(resubscriptionList, ATTRIBUTE_DEFS[1]);
		return 0;
	}

	public ArrayList<ResubscriptionEntry> getResubscriptionList() {
		return resubscriptionList;
	}

	private final void init() {
		resolveRequired = false;
		// A new list is created on each reset, so a list obtained earlier from
		// getResubscriptionList is not emptied by reset.
		resubscriptionList = new ArrayList<ResubscriptionEntry>();
	}

	@Override
	public final boolean equals(Object obj) {
		// Two instances are equal when their flags match and their lists are equal element by
		// element, as ArrayList.equals defines it.
		if (this == obj)
			return true;
		if (obj instanceof ResubscriptionInfo) {
			ResubscriptionInfo rhs = (ResubscriptionInfo) obj;
			return resolveRequired == rhs.resolveRequired &&
				   resubscriptionList.equals(rhs.resubscriptionList);
		}
		return false;
	}
}
