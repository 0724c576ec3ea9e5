/*
 * Holds a list of RegisterServiceResponse results as its single sequence attribute at id 0. decode
 * passes the existing list to the visitor without keeping a return value, so results arrive only
 * by being added to that list. encode passes the whole list. init, which is public here, replaces
 * the list with a new empty one, as reset does. This detaches any list a caller already got from
 * getResults.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class UnsubscriptionResponse implements Attributes2 {
	// MEMBERS
	private ArrayList<RegisterServiceResponse> results;
	
	public final static AttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
		new AttributeDefinition(0, 0, "unsubscriptionResult", false,
			new RegisterServiceResponse(), Schema.Datatype.SEQUENCE)
	};

	public int decode(FieldVisitor reader, int attrId) {
		switch (attrId) {
			case 0:
				reader.visit(results,
					ATTRIBUTE_DEFINITIONS[0]);
				break;
			default:
				throw new IllegalArgumentException("Invalid attributeid: "
					+ attrId);
		}
		
		return 0;
	}

	public int encode(Encoder attrWr) {
		attrWr.visit(results, ATTRIBUTE_DEFINITIONS[0]);

		return 0;
	}

	public final AttributeDefinition getAttributeInfo(int attrId) {
		switch (attrId) {
			case 0:
				return ATTRIBUTE_DEFINITIONS[0];
			default:
				return null;
		}
	}

	public UnsubscriptionResponse() {
		init();
	}

	public final void init() {
		results = new ArrayList<RegisterServiceResponse>();
	}

	public final void reset() {
		init();
	}

	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public final ArrayList<RegisterServiceResponse> getResults() {
        return results;
    }
}
