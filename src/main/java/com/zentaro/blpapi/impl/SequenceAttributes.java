/*
 * Holds a source id and a sequence number as attributes 0 and 1 for the Encoder and FieldVisitor
 * code. encode emits both in id order, decode updates one field per call from the visitor's return
 * value, and equality compares both numbers.
 */
package com.zentaro.blpapi.impl;

public class SequenceAttributes implements Attributes2 {
    private int sourceId;
    private int sequenceNumber;
    
    public static final AttributeDefinition[] attributeDefinitions = {
        new AttributeDefinition(
                0,
                1,
                "sourceId"),
        new AttributeDefinition(
                1,
                1,
                "sequenceNumber")
    };
    
    public SequenceAttributes() {
        init();
    }
	
    @Override
    public void reset() {
        init();
    }
    
    private void init() {
        // The constructor and reset both return the pair to zero, so a fresh or reset instance
        // equals any other fresh one.
        sourceId = 0;
        sequenceNumber = 0;
    }
    
    //
    // Object
    //
    
    @Override
    public boolean equals(Object obj) {
    	if (this == obj) return true;
    	if (!(obj instanceof SequenceAttributes)) return false;
    	
    	SequenceAttributes other = (SequenceAttributes)obj;
    	return this.sequenceNumber == other.sequenceNumber
    		&& this.sourceId == other.sourceId;
    }
    
    public int getSequenceNumber() {
    	return sequenceNumber;
    }
    
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	// 
	// Attributes2
	//
	
	@Override
	public AttributeDefinition getAttributeInfo(int id) {
        switch (id) {
        case 0:
            return attributeDefinitions[0];
        case 1:
        	return attributeDefinitions[1];
        }
        
        return null;
	}

	@Override
	public int encode(Encoder encoder) {
    	encoder.visit(sourceId, attributeDefinitions[0]);
    	encoder.visit(sequenceNumber, attributeDefinitions[1]);
        return 0;
	}

	@Override
	public int decode(FieldVisitor visitor, int id) {
		switch (id) {
		case 0:
			// The visitor receives the current value and its result replaces it, so a visitor that
			// only reads must return what it was given.
			sourceId = visitor.visit(sourceId, attributeDefinitions[0]);
			break;
		case 1:
			sequenceNumber = visitor.visit(
					sequenceNumber,
					attributeDefinitions[1]);
			break;
		default:
			// Unknown ids throw here, unlike getAttributeInfo, which returns null.
			throw new IllegalArgumentException("Invalid attributeid: " + id);
		}
		return 0;
	}
}
