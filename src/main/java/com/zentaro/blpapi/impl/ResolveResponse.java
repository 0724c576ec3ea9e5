/*
 * Holds a list of TopicInfo results as its only attribute, a sequence at id 0. decode passes the
 * existing list to the visitor and keeps no return value, so results arrive only by being added to
 * that list. encode passes the whole list. reset swaps in a new empty list, so a list obtained
 * earlier from getResults is no longer this object's list.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class ResolveResponse implements Attributes2 {
	private ArrayList<TopicInfo> results;

	public final static AttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
		new AttributeDefinition(0, 0, "resolveResult", false,
			new TopicInfo(), Schema.Datatype.SEQUENCE)
	};

	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public ArrayList<TopicInfo> getResults() {
		return results;
	}

	public ResolveResponse() {
		init();
	}

	private void init() {
		results = new ArrayList<TopicInfo>();
	}

	public void reset() {
		init();
	}
	
	public int encode(Encoder attrWr) {
		attrWr.visit(results, ATTRIBUTE_DEFINITIONS[0]);

		return 0;
	}

	public AttributeDefinition getAttributeInfo(int attrId) {
		switch (attrId) {
		case 0: return ATTRIBUTE_DEFINITIONS[0];
		default: return null;
		}
	}

	public int decode(FieldVisitor attrRd, int attrId) {
		switch (attrId) {
		case 0:
            attrRd.visit(results, ATTRIBUTE_DEFINITIONS[0]);
            break;
		default:
			throw new IllegalArgumentException("Invalid attributeid: "
				+ attrId);
		}
		
		return 0;
	}

}
