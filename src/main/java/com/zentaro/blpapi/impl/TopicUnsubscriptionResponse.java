/*
 * Wraps the per-topic results of an unsubscription as one attribute, id 0, a sequence of
 * TopicUnsubscriptionStatus elements, carried through the Attributes2 encode and decode protocol.
 * The list from topics() is filled in place before encode, and decode has the visitor fill the
 * same list instead of replacing it.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

/**
 * A V3 publisher's answer to an UnsubscriptionRequest (message 1211), one status per topic.
 */
public class TopicUnsubscriptionResponse implements Attributes2 {

    public static final AttributeDefinition ATTRIBUTE_DEFINITIONS[] = {
        new AttributeDefinition(0, 0, "topics", false,
                new TopicUnsubscriptionStatus(), Schema.Datatype.SEQUENCE)
    };

    private ArrayList<TopicUnsubscriptionStatus> topics;

    public TopicUnsubscriptionResponse() {
        init();
    }

    public void reset() {
        init();
    }

    /**
     * reset() assigns a new empty list, so a list fetched from topics() earlier is detached from
     * this response.
     */
    private void init() {
        topics = new ArrayList<TopicUnsubscriptionStatus>();
    }

    public ArrayList<TopicUnsubscriptionStatus> topics() {
        return topics;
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
        encoder.visit(topics, ATTRIBUTE_DEFINITIONS[0]);
        return 0;
    }

    /**
     * Only attribute id 0 is accepted; any other throws, where getAttributeInfo returns null.
     */
    public int decode(FieldVisitor visitor, int attributeId) {
        switch (attributeId) {
            case 0: visitor.visit(topics, ATTRIBUTE_DEFINITIONS[0]); break;
            default: throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
        }
        return 0;
    }
}
