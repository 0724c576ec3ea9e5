/*
 * Carries seven discovery attributes, numbered 0 to 6, and exchanges them with an Encoder or a
 * FieldVisitor by attribute id. The static definitions array is the shared schema:
 * getAttributeInfo, decode and encode all index it by the same id. A field, its switch case and
 * its array slot must therefore stay aligned. Decoding is driven one id at a time by the caller,
 * while encoding writes every attribute in id order. init sets the defaults for both the
 * constructor and reset.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class DiscoveryOptions implements Attributes2 {
    @Override
    public AttributeDefinition getAttributeInfo(int id) {
        // An id outside 0..6 returns null here, whereas decode throws for it.
        switch(id) {
        case 0: return ATTRIBUTE_DEFINITIONS[0];
        case 1: return ATTRIBUTE_DEFINITIONS[1];
        case 2: return ATTRIBUTE_DEFINITIONS[2];
        case 3: return ATTRIBUTE_DEFINITIONS[3];
        case 4: return ATTRIBUTE_DEFINITIONS[4];
        case 5: return ATTRIBUTE_DEFINITIONS[5];
        case 6: return ATTRIBUTE_DEFINITIONS[6];
        }
    	return null;
    }
    /**
     * Each entry sits at the index given by its first argument, and every switch in this class
     * relies on index and id being equal.
     */
    public static final AttributeDefinition[] ATTRIBUTE_DEFINITIONS = new AttributeDefinition[] {
            new AttributeDefinition(0, 1, "consumerEids", false, new Integer(0), Schema.Datatype.INT32),
            new AttributeDefinition(1, 1, "producerEids", false, new Integer(0), Schema.Datatype.INT32),
            new AttributeDefinition(2, 1, "consumerServices", false, new Integer(0), Schema.Datatype.INT32),
            new AttributeDefinition(3, 1, "producerServices", false, new Integer(0), Schema.Datatype.INT32),
            new AttributeDefinition(4, 1, "bpuid", true),
            new AttributeDefinition(5, 1, "useCached", false),
            new AttributeDefinition(6, 1, "source", false)
    };
	
    // INSTANCE DATA
    private ArrayList<Integer> consumerEids;
    private ArrayList<Integer> producerEids;
    private ArrayList<Integer> consumerServices;
    private ArrayList<Integer> producerServices;
    private Long bpuid;
    private Integer useCached;
    private Integer source;
    
    // PUBLIC CONSTRUCTOR:
	public DiscoveryOptions() {
		init();
	}
    
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
    // PUBLIC METHODS:
	@Override
	public final void reset() {
		init();
	}
	
    @Override
    public final int decode(FieldVisitor visitor, int attributeId) {
        switch (attributeId) {
        // The four list fields are passed but never reassigned, so the object keeps whatever the
        // visitor leaves in the list it was given.
        case 0:
        	visitor.visit(consumerEids, ATTRIBUTE_DEFINITIONS[0]);
        	break;
        case 1:
        	visitor.visit(producerEids, ATTRIBUTE_DEFINITIONS[1]);
        	break;
        case 2:
        	visitor.visit(consumerServices, ATTRIBUTE_DEFINITIONS[2]);
        	break;
        case 3:
        	visitor.visit(producerServices, ATTRIBUTE_DEFINITIONS[3]);
        	break;
        case 4:
        	// Scalar fields are replaced by the visitor's return value.
        	this.bpuid = visitor.visit(this.bpuid, ATTRIBUTE_DEFINITIONS[4]);
        	break;
        case 5:
        	this.useCached = visitor.visit(this.useCached, ATTRIBUTE_DEFINITIONS[5]);
        	break;
        case 6:
        	this.source = visitor.visit(this.source, ATTRIBUTE_DEFINITIONS[6]);
        	break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
        }
        return 0;
    }
    @Override
    public final int encode(Encoder encoder) {
        // All seven attributes are visited on every call, including empty lists and null scalars.
        // Each field's static type picks the overload: Long goes to visit(Long), Integer to
        // visit(Integer) and the lists to visit(ArrayList).
        encoder.visit(consumerEids, ATTRIBUTE_DEFINITIONS[0]);
        encoder.visit(producerEids, ATTRIBUTE_DEFINITIONS[1]);
        encoder.visit(consumerServices, ATTRIBUTE_DEFINITIONS[2]);
        encoder.visit(producerServices, ATTRIBUTE_DEFINITIONS[3]);
        encoder.visit(bpuid, ATTRIBUTE_DEFINITIONS[4]);
        encoder.visit(useCached, ATTRIBUTE_DEFINITIONS[5]);
        encoder.visit(source, ATTRIBUTE_DEFINITIONS[6]);
    	return 0;
    }
    /**
     * Returns the live list, so a caller's changes show up in the next encode.
     */
    public ArrayList<Integer> getConsumerEids() {
    	return consumerEids;
    }
    public ArrayList<Integer> getConsumerServices() {
    	return consumerServices;
    }

    // PRIVATE ACCESSORS
    private final void init() {
    	// New lists are created instead of clearing the old ones, so a list handed out earlier
    	// keeps its contents after reset.
    	consumerEids = new ArrayList<Integer>();
    	producerEids = new ArrayList<Integer>();
    	consumerServices = new ArrayList<Integer>();
    	producerServices = new ArrayList<Integer>();
    	bpuid = null;
    	useCached = null;
    	source = null;
    }

}
