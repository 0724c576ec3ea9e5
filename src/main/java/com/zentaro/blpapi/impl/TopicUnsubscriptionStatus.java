/*
 * Carries one topic's unsubscription result as two attributes, topicId (id 0) and status (id 1),
 * which encode visits in that order. decode takes one attribute id per call: topicId takes the
 * visitor's returned value, and status is filled in place.
 */
package com.zentaro.blpapi.impl;

/**
 * The outcome of unsubscribing one topic id.
 */
public class TopicUnsubscriptionStatus implements Attributes2 {

    public static final AttributeDefinition ATTRIBUTE_DEFINITIONS[] = {
        new AttributeDefinition(0, 1, "topicId"),
        new AttributeDefinition(1, 0, "status")
    };

    private Long topicId;
    private ResponseStatus status;

    public TopicUnsubscriptionStatus() {
        init();
    }

    public void reset() {
        init();
    }

    /**
     * topicId stays null until setTopicId is called; reset restores that state along with a new
     * ResponseStatus.
     */
    private void init() {
        topicId = null;
        status = new ResponseStatus();
    }

    public void setTopicId(Long topicId) {
        this.topicId = topicId;
    }

    public ResponseStatus status() {
        return status;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Returns null for an id other than 0 or 1, while decode throws for it.
     */
    public AttributeDefinition getAttributeInfo(int attributeId) {
        switch (attributeId) {
            case 0: return ATTRIBUTE_DEFINITIONS[0];
            case 1: return ATTRIBUTE_DEFINITIONS[1];
        }
        return null;
    }

    public int encode(Encoder encoder) {
        encoder.visit(topicId, ATTRIBUTE_DEFINITIONS[0]);
        encoder.visit(status, ATTRIBUTE_DEFINITIONS[1]);
        return 0;
    }

    public int decode(FieldVisitor visitor, int attributeId) {
        switch (attributeId) {
            case 0: topicId = visitor.visit(topicId, ATTRIBUTE_DEFINITIONS[0]); break;
            case 1: visitor.visit(status, ATTRIBUTE_DEFINITIONS[1]); break;
            default: throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
        }
        return 0;
    }
}
