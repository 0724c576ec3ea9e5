/*
 * Holds a string id and an optional integer time value for a permission request, read and written
 * by attribute id through field visitors. encode always sends both fields in table order. decode
 * replaces one field per call with the visitor's return value. Cloning always throws.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

public class PermissionRequest implements Attributes2 {
	private String bpuid;
	private Integer lastPermissionUpdateTimeGmt;

	public final static AttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
		new AttributeDefinition(0, 4, "bpuid", new String(""), Schema.Datatype.STRING),
		new AttributeDefinition(1, 1, "lastPermissionUpdateTimeGmt", false,
			new Integer(0), Schema.Datatype.INT32)
	};

	public AttributeDefinition getAttributeInfo(int attrId) {
		switch (attrId) {
			case 0:
				return ATTRIBUTE_DEFINITIONS[0];
			case 1:
				return ATTRIBUTE_DEFINITIONS[1];
			default:
				return null;
		}
	}

	public int encode(Encoder attrWr) {
		attrWr.visit(bpuid, ATTRIBUTE_DEFINITIONS[0]);
		attrWr.visit(lastPermissionUpdateTimeGmt, ATTRIBUTE_DEFINITIONS[1]);
		
		return 0;
	}

	public int decode(FieldVisitor attrRd, int attrId) {
		switch (attrId) {
			case 0:
				bpuid = attrRd.visit(bpuid, ATTRIBUTE_DEFINITIONS[0]);
				break;
			case 1:
				lastPermissionUpdateTimeGmt = attrRd.visit(
					lastPermissionUpdateTimeGmt,
					ATTRIBUTE_DEFINITIONS[1]);
				break;
			default:
				// Any id other than 0 or 1 throws, while getAttributeInfo returns null for it.
				throw new IllegalArgumentException("Invalid attributeid: "
					+ attrId);
		}
		return 0;
	}

	public PermissionRequest() {
		init();
	}


	private final void init() {
		bpuid = "";
		// The time value starts null and stays absent until decode or another assignment sets it,
		// while the string id starts empty.
		lastPermissionUpdateTimeGmt = null;
	}

	public final void reset() {
		init();
	}

	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public void setBpuid(String bpuid) {
		this.bpuid = bpuid;
	}
}
