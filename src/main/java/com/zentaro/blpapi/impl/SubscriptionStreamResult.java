/*
 * Holds the two lists of a subscription stream result, the stream ids and the failure infos, and
 * hands them to an encoder or a field visitor by attribute id 0 or 1, each matching an entry in
 * FIELD_INFO. reset replaces both lists with new empty ones, and clone always throws.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class SubscriptionStreamResult implements Attributes2 {
    
	private ArrayList<Long> streamIds;
    private ArrayList<SubscriptionFailureInfo> results;
    
    /**
     * Attribute metadata; ids 0 and 1 index this array directly in getAttributeInfo, decode and
     * encode.
     */
    public final static AttributeDefinition FIELD_INFO[] = {
		    new AttributeDefinition(0, 1, "subscriptionStreamId", false, new Long(0L), Schema.Datatype.INT64),
	        new AttributeDefinition(1, 0, "result", false, new SubscriptionFailureInfo(), Schema.Datatype.SEQUENCE)
    };
    
	public final AttributeDefinition getAttributeInfo(int attId) {
        switch (attId) {
        case 0:
            return FIELD_INFO[0];
        case 1:
            return FIELD_INFO[1];
		}
        // Unknown ids return null here, whereas decode throws IllegalArgumentException for them.
        return null;
    }
	
	public SubscriptionStreamResult(){
		init();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public final void reset() {
		// init allocates new lists, so lists obtained earlier from the getters are no longer the
		// ones that get visited.
		init();
	}
	
	public int decode(FieldVisitor e, int attId) {
		switch (attId) {
		case 0:
		    e.visit(streamIds, FIELD_INFO[0]);
			break;
		case 1:
			e.visit(results, FIELD_INFO[1]);
			break;
        default:
			throw new IllegalArgumentException("Invalid attributeid: " + attId);
		}
		return 0;
	}
	
	public int encode(Encoder e) {
		// Both fields are visited in id order, stream ids first and then failure results.
		e.visit(streamIds, FIELD_INFO[0]);
		e.visit(results, FIELD_INFO[1]);
		return 0;
	}
	
	public final ArrayList<Long> getStreamIds() {
		return streamIds;
	}

	public final ArrayList<SubscriptionFailureInfo> getResults() {
		return results;
	}

	private void init(){
		streamIds = new ArrayList<Long>();
		results = new ArrayList<SubscriptionFailureInfo>();
	}
	
}
