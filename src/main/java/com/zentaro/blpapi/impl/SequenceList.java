/*
 * A generated-style attribute container for a single sequence of TopicAttributes, attribute id 0.
 * Encoding and decoding both hand the whole list to the visitor, which fills it or reads it in
 * place.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class SequenceList implements Attributes2 {

	private ArrayList<TopicAttributes> items;

	public static final AttributeDefinition[] ATTRIBUTES = {
		new AttributeDefinition(        0,     0,    "list", false, new TopicAttributes(), Schema.Datatype.SEQUENCE)
	};

	public SequenceList() {
		init();
	}

	public void reset() {
		init();
	}

	/**
	 * Installs a new list rather than clearing the old one, so a list returned earlier by getItems
	 * keeps its contents after reset.
	 */
	private void init() {
		items = new ArrayList<TopicAttributes>();
	}

	public ArrayList<TopicAttributes> getItems() {
		return items;
	}

	/** Raw cloning not available in this object */
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Unknown ids give null here, while decode throws for them.
	 */
	public AttributeDefinition getAttributeInfo(int attributeId) {
		switch(attributeId) {
			case 0: return ATTRIBUTES[0];
		}
		return null;
	}

	public int encode(Encoder encoder) {
		
		encoder.visit(items, ATTRIBUTES[0]);

		return 0;
	}

	public int decode(FieldVisitor visitor, int attributeId) {
		switch(attributeId) {
			case 0:
				// The visitor receives the list itself, so decoded items land in it directly.
				visitor.visit(items, ATTRIBUTES[0]);
				return 0;

		}
		throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
	}

}
