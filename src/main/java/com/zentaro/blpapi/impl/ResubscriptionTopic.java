/*
 * Holds one topic string and its topic id, encodes them in attribute order (topic, then id) and
 * decodes whichever attribute the visitor names. Construction and reset set an empty topic and id
 * 0, so an entry whose message lacks an attribute keeps that default.
 */
package com.zentaro.blpapi.impl;

/**
 * One topic of a ResubscriptionRequest: the topic string and the id the publisher gave it when
 * the connection subscribed.
 */
public class ResubscriptionTopic implements Attributes2 {

    public static final AttributeDefinition ATTRIBUTE_DEFINITIONS[] = {
        new AttributeDefinition(0, 4, "topic"),
        new AttributeDefinition(1, 1, "topicId")
    };

    private String topic;
    private long topicId;

    public ResubscriptionTopic() {
        init();
    }

    public void reset() {
        init();
    }

    private void init() {
        topic = "";
        topicId = 0;
    }

    public String getTopic() {
        return topic;
    }

    public long getTopicId() {
        return topicId;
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
        encoder.visit(topic, ATTRIBUTE_DEFINITIONS[0]);
        encoder.visit(topicId, ATTRIBUTE_DEFINITIONS[1]);
        return 0;
    }

    public int decode(FieldVisitor visitor, int attributeId) {
        switch (attributeId) {
            // The visitor gets the current value and returns the new one, which replaces the
            // field; an id other than 0 or 1 throws.
            case 0: topic = visitor.visit(topic, ATTRIBUTE_DEFINITIONS[0]); break;
            case 1: topicId = visitor.visit(topicId, ATTRIBUTE_DEFINITIONS[1]); break;
            default: throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
        }
        return 0;
    }
}
