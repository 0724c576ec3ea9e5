/*
 * Attributes2 record of five attributes, ids 0 to 4: topic string, result, stream id, handle and
 * alternate stream ids. encode visits all five in id order, while decode handles one id per call.
 * init, reached through the constructor and reset, restores empty or zero values.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public final class SubscriptionStatusInfo implements Attributes2 {

    private String                    topicString;
    private SubscriptionFailureInfo                  resultCode;
    private long                subscriptionStreamId;
    private long                    subscriptionHandle;

    private ArrayList<Long> alternateSubscriptionStreamIds;

    
    /**
     * Ids outside 0..4 give null here, but decode throws IllegalArgumentException for them.
     */
    public final AttributeDefinition getAttributeInfo(int id)
    {
	    switch (id)
	    {
		    case 0: return DEFINITIONS[0];
		    case 1: return DEFINITIONS[1];
		    case 2: return DEFINITIONS[2];
		    case 3: return DEFINITIONS[3];
		    case 4: return DEFINITIONS[4];
		    default: return null;
	    }
    }
    public SubscriptionStatusInfo() { init(); }
    @Override
    public Object clone() throws CloneNotSupportedException { throw new CloneNotSupportedException(); }

    public final void reset() { init(); }
    public final int decode(FieldVisitor vis, int which)
    {
	    switch (which)
	    {
		    // The String and long fields are immutable values, so decode stores what the visitor
		    // returns. resultCode and the id list are mutable objects that are passed in place,
		    // and their return values are not used.
		    case 0: this.topicString = vis.visit(this.topicString, DEFINITIONS[0]); break;
		    case 1: vis.visit(this.resultCode, DEFINITIONS[1]); break;
		    case 2: this.subscriptionStreamId = vis.visit(this.subscriptionStreamId, DEFINITIONS[2]); break;
		    case 3: this.subscriptionHandle = vis.visit(this.subscriptionHandle, DEFINITIONS[3]); break;
		    case 4: vis.visit(this.alternateSubscriptionStreamIds, DEFINITIONS[4]); break;
		    default: throw new IllegalArgumentException ("Invalid attributeid: " + which);
	    }
	    return 0;
    }
    public final void setTopicString(String val) { this.topicString = val; }
    public final void setSubscriptionStreamId(long val) { this.subscriptionStreamId = val; }
    public final void setSubscriptionHandle(long val) { this.subscriptionHandle = val; }
    public final int encode(Encoder enc)
    {
        enc.visit(this.topicString, DEFINITIONS[0]);
        enc.visit(this.resultCode, DEFINITIONS[1]);
        enc.visit(this.subscriptionStreamId, DEFINITIONS[2]);
        enc.visit(this.subscriptionHandle, DEFINITIONS[3]);
        enc.visit(this.alternateSubscriptionStreamIds, DEFINITIONS[4]);
        return 0;
    }    

    public final String getTopicString() { return this.topicString; }
    public final SubscriptionFailureInfo getResult() { return this.resultCode; }
    public final long getSubscriptionStreamId() { return this.subscriptionStreamId; }
    public final long getSubscriptionHandle() { return this.subscriptionHandle; }
    /**
     * These getters hand back the live resultCode and list. There are no setters for them, so they
     * change only through these references or decode.
     */
    public final ArrayList<Long> getAlternateSubscriptionStreamIds() { return this.alternateSubscriptionStreamIds; }

    /**
     * Only entry 4 supplies an element prototype, a Long, and the INT64 datatype, which describe
     * the elements of the alternate stream id list.
     */
    public final static AttributeDefinition[] DEFINITIONS = {
	    new AttributeDefinition (0, 4, "topicString", false),
	    new AttributeDefinition (1, 0, "resultCode", false),
	    new AttributeDefinition (2, 1, "subscriptionStreamId", false),
	    new AttributeDefinition (3, 1, "subscriptionHandle", false),
	    new AttributeDefinition (4, 1, "alternateSubscriptionStreamIds", false,new Long(0), Schema.Datatype.INT64)
    };

    /**
     * init is public, so callers can also reset directly. It allocates a new
     * SubscriptionFailureInfo and a new list, which detaches references taken earlier from
     * getResult or getAlternateSubscriptionStreamIds.
     */
    public final void init()
    {
	    this.topicString = new String();
	    this.resultCode = new SubscriptionFailureInfo();
	    this.subscriptionStreamId = 0;
	    this.subscriptionHandle = 0;
	    this.alternateSubscriptionStreamIds = new ArrayList<Long>();

    }
}
