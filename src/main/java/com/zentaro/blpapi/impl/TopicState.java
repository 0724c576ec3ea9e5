/*
 * Keeps a topic id and the last tick sequence number as two attributes, ids 0 and 1. A
 * FieldVisitor fills them one at a time through decode, and an Encoder writes them together
 * through encode. The tick sequence is an Integer so that it can stay null until it is read, and
 * reset puts both fields back to their starting values. Cloning is always refused.
 */
package com.zentaro.blpapi.impl;

public class TopicState implements Attributes2 {
    private long topicId;
    private Integer lastTickSequence;
    
    public static final AttributeDefinition[] ATTRIBUTE_DEFINITIONS = { 
            new AttributeDefinition(0, 1, "topicId"),
            new AttributeDefinition(1, 1, "lastTickSequence") };

    public TopicState() {

        init();
    }

    public void reset() {

        init();
    }

    /**
     * Resets topicId and clears lastTickSequence.
     */
    private void init() {

        topicId = 0L;
        lastTickSequence = null;
    }
    
    public long getTopicId() {
        return topicId;
    }

    /**
     * Null until it has been read through decode(FieldVisitor, int).
     */
    public Integer getLastTickSequence() {
        return lastTickSequence;
    }

    public Object clone() throws CloneNotSupportedException {

        throw new CloneNotSupportedException();
    }

    public AttributeDefinition getAttributeInfo(int id) {

        switch (id) {
        case (0):
            return ATTRIBUTE_DEFINITIONS[0];
        case (1):
            return ATTRIBUTE_DEFINITIONS[1];
        }
        return null;
    }

    /**
     * Both attributes are written in id order, lastTickSequence even while it is still null, and
     * the result is always 0.
     */
    public int encode(Encoder enc) {

        enc.visit(topicId, ATTRIBUTE_DEFINITIONS[0]);
        enc.visit(lastTickSequence, ATTRIBUTE_DEFINITIONS[1]);
        return 0;
    }

    /**
     * Unknown ids throw, whereas getAttributeInfo(int) returns null for them.
     */
    public int decode(FieldVisitor reader, int id) {

        switch (id) {
        case (0):
            // Each case passes the current value to the visitor and stores what the visitor
            // returns.
            topicId = reader.visit(topicId, ATTRIBUTE_DEFINITIONS[0]);
            break;
        case (1):
            lastTickSequence = reader.visit(lastTickSequence, ATTRIBUTE_DEFINITIONS[1]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + id);
        }
        return 0;
    }

}
