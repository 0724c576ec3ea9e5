package com.zentaro.blpapi.impl;

public class TopicState implements Attributes2 {
    private long ax; // topicId
    private Integer ms; // lastTickSequence
    
    public static final AttributeDefinition[] v = { 
            new AttributeDefinition(0, 1, "topicId"),
            new AttributeDefinition(1, 1, "lastTickSequence") };

    public TopicState() {

        init();
    }

    public void reset() {

        init();
    }

    /**
     * Resets ax and clears ms.
     */
    private void init() {

        ax = 0L;
        ms = null;
    }
    
    public long getTopicId() {
        return ax;
    }

    /**
     * Null until it has been read through decode(FieldVisitor, int).
     */
    public Integer getLastTickSequence() {
        return ms;
    }

    public Object clone() throws CloneNotSupportedException {

        throw new CloneNotSupportedException();
    }

    public AttributeDefinition getAttributeInfo(int id) {

        switch (id) {
        case (0):
            return v[0];
        case (1):
            return v[1];
        }
        return null;
    }

    public int encode(Encoder enc) {

        enc.visit(ax, v[0]);
        enc.visit(ms, v[1]);
        return 0;
    }

    /**
     * Unknown ids throw, whereas getAttributeInfo(int) returns null for them.
     */
    public int decode(FieldVisitor reader, int id) {

        switch (id) {
        case (0):
            ax = reader.visit(ax, v[0]);
            break;
        case (1):
            ms = reader.visit(ms, v[1]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + id);
        }
        return 0;
    }

}
