/*
 * Holds a list of ResultCodeElement entries as its single sequence attribute at id 0, read and
 * written through field visitors. decode hands the existing list to the visitor and keeps no
 * return value, so entries arrive only by being added to it. encode passes the whole list.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class ResultCodeList implements Attributes2 {
	private ArrayList<ResultCodeElement> elements;
	
	public final static AttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
		new AttributeDefinition(0, 0, "list", false, new ResultCodeElement(),
			Schema.Datatype.SEQUENCE)
	};

	public ResultCodeList() {
		super();
		init();
	}

	public void reset() {
		init();
	}

	/**
	 * Called from the constructor and from reset. A new list means that a list obtained from an
	 * earlier getElements call no longer belongs to this object.
	 */
	private void init() {
		elements = new ArrayList<ResultCodeElement>();
	}

	public ArrayList<ResultCodeElement> getElements() {
		return elements;
	}

	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public AttributeDefinition getAttributeInfo(int attrId) {
		switch (attrId) {
		case 0: return ATTRIBUTE_DEFINITIONS[0];
		default: return null;
		}
	}

	public int encode(Encoder attrWr) {
		attrWr.visit(elements, ATTRIBUTE_DEFINITIONS[0]);

		return 0;
	}

	public int decode(FieldVisitor attrRd, int attrId) {
		switch (attrId) {
		case 0:
            attrRd.visit(elements, ATTRIBUTE_DEFINITIONS[0]);
            break;
		default:
			throw new IllegalArgumentException(
				"Invalid attributeid: " + attrId);
		}

		return 0;
	}
}
