/*
 * A container with one string attribute, topicId, which starts as an empty string after
 * construction or reset. decode stores whatever the visitor returns, so the visitor both reads the
 * old value and supplies the decoded one; any attribute id other than 0 throws.
 */
package com.zentaro.blpapi.impl;

public class TopicIdElement implements Attributes2 {

	private String topicId;

	public static final AttributeDefinition[] ATTRIBUTES = {
		new AttributeDefinition(        0,     4,   "topicId")
	};

	public TopicIdElement() {
		init();
	}

	public void reset() {
		init();
	}

	private void init() {
		topicId = "";
	}

	public void setTopic(String t) {
		topicId = t;
	}

	/** Raw cloning not available in this object */
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Gives null for unknown ids, while decode throws for them.
	 */
	public AttributeDefinition getAttributeInfo(int attributeId) {
		switch(attributeId) {
			case 0: return ATTRIBUTES[0];
		}
		return null;
	}

	public int encode(Encoder encoder) {
		
		encoder.visit(topicId, ATTRIBUTES[0]);

		return 0;
	}

	public int decode(FieldVisitor visitor, int attributeId) {
		switch(attributeId) {
			case 0:
				topicId = visitor.visit(topicId, ATTRIBUTES[0]);
				return 0;

		}
		throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
	}

}
