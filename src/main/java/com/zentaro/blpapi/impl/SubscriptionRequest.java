/*
 * Carries a subscription request's topics and their sequence numbers as two attributes: a string
 * list under id 0 and a list of SequenceNumberElement under id 1. encode writes the topics before
 * the sequence numbers, and decode fills whichever list the attribute id names. The two lists are
 * kept separately, and nothing here checks that their sizes match, so pairing entry i of one with
 * entry i of the other is up to the reader. reset replaces both with new empty lists.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

/**
 * The subscription request the platform sends to a V3 publisher (message 1208): the topics, and
 * at the same index of the second list the highest sequence number the subscriber already holds
 * for each.
 */
public class SubscriptionRequest implements Attributes2 {

    public static final AttributeDefinition ATTRIBUTE_DEFINITIONS[] = {
        new AttributeDefinition(0, 4, "topics", false, new String(), Schema.Datatype.STRING),
        new AttributeDefinition(1, 0, "sequenceNumbers", false,
                new SequenceNumberElement(), Schema.Datatype.SEQUENCE)
    };

    private ArrayList<String> topics;
    private ArrayList<SequenceNumberElement> sequenceNumbers;

    public SubscriptionRequest() {
        init();
    }

    public void reset() {
        init();
    }

    private void init() {
        topics = new ArrayList<String>();
        sequenceNumbers = new ArrayList<SequenceNumberElement>();
    }

    /**
     * Returns the live list; a caller that adds a topic should add its sequence number entry at
     * the same index so that the pairs stay aligned.
     */
    public ArrayList<String> topics() {
        return topics;
    }

    /**
     * Also the live list, so encode writes whatever was added here.
     */
    public ArrayList<SequenceNumberElement> sequenceNumbers() {
        return sequenceNumbers;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public AttributeDefinition getAttributeInfo(int attributeId) {
        switch (attributeId) {
            case 0: return ATTRIBUTE_DEFINITIONS[0];
            case 1: return ATTRIBUTE_DEFINITIONS[1];
        }
        return null;
    }

    public int encode(Encoder encoder) {
        encoder.visit(topics, ATTRIBUTE_DEFINITIONS[0]);
        encoder.visit(sequenceNumbers, ATTRIBUTE_DEFINITIONS[1]);
        return 0;
    }

    /**
     * Both lists are filled in place.
     */
    public int decode(FieldVisitor visitor, int attributeId) {
        switch (attributeId) {
            case 0: visitor.visit(topics, ATTRIBUTE_DEFINITIONS[0]); break;
            case 1: visitor.visit(sequenceNumbers, ATTRIBUTE_DEFINITIONS[1]); break;
            default: throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
        }
        return 0;
    }
}
