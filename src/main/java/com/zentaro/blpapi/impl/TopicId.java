/*
 * Holds a single long topic id as attribute 0, read and written through field visitors. decode
 * stores the visitor's return value, encode passes the value, and reset sets it back to 0. Any
 * other attribute id gives null from getAttributeInfo and throws from decode.
 */
package com.zentaro.blpapi.impl;

public class TopicId implements Attributes2 {
	private long topicId;

	public final static AttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
		new AttributeDefinition(0, 1, "topicId")
	};

	public TopicId() {
		super();
		
		init();
	}
	
	private void init() {
		topicId = 0L;
	}

	public void reset() {
		init();
	}

	public long getTopicId() {
		return topicId;
	}

	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public AttributeDefinition getAttributeInfo(int attrId) {
		switch (attrId) {
		case 0: return ATTRIBUTE_DEFINITIONS[0];
		default:
		    return null;
		}
	}

	public int encode(Encoder attrWr) {
		attrWr.visit(topicId, ATTRIBUTE_DEFINITIONS[0]);
		return 0;
	}

	public int decode(FieldVisitor attrRd, int attrId) {
		switch (attrId) {
        case 0:
    	    topicId = attrRd.visit(topicId, ATTRIBUTE_DEFINITIONS[0]);
    	    break;
		default:
		    throw new IllegalArgumentException(
		        "Invalid attributeid: " + attrId);
		}

		return 0;
	}

}
