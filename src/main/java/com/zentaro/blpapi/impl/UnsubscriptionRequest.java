/*
 * Holds a single attribute, id 0, a list of 64-bit topic ids, and reads or writes it through the
 * Attributes2 protocol. decode fills the list held here in place instead of replacing it.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

/**
 * The unsubscription request the platform sends to a V3 publisher (message 1210): the ids of the
 * topics the connection no longer reads.
 */
public class UnsubscriptionRequest implements Attributes2 {

    /**
     * The list is declared with the INT64 datatype and a Long value, matching the ArrayList<Long>
     * it is visited with.
     */
    public static final AttributeDefinition ATTRIBUTE_DEFINITIONS[] = {
        new AttributeDefinition(0, 0, "topicIds", false, new Long(0L), Schema.Datatype.INT64)
    };

    private ArrayList<Long> topicIds;

    public UnsubscriptionRequest() {
        init();
    }

    public void reset() {
        init();
    }

    /**
     * reset replaces the list, so a reference taken from topicIds() beforehand stops reflecting
     * this request.
     */
    private void init() {
        topicIds = new ArrayList<Long>();
    }

    public ArrayList<Long> topicIds() {
        return topicIds;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public AttributeDefinition getAttributeInfo(int attributeId) {
        switch (attributeId) {
            case 0: return ATTRIBUTE_DEFINITIONS[0];
        }
        return null;
    }

    public int encode(Encoder encoder) {
        encoder.visit(topicIds, ATTRIBUTE_DEFINITIONS[0]);
        return 0;
    }

    public int decode(FieldVisitor visitor, int attributeId) {
        switch (attributeId) {
            case 0: visitor.visit(topicIds, ATTRIBUTE_DEFINITIONS[0]); break;
            default: throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
        }
        return 0;
    }
}
