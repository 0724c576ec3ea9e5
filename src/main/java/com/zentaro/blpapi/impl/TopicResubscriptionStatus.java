/*
 * Carries one topic's resubscription result as four attributes, ids 0 to 3, read and written
 * through the Attributes2 protocol. encode visits them in id order: topic, topicId,
 * subscriptionId, then status. decode handles one attribute id per call; the scalar fields take
 * the value the visitor returns.
 */
package com.zentaro.blpapi.impl;

/**
 * The outcome of resubscribing one topic: the topic string as the request gave it, the topic id
 * and subscription id of the topic, and the status. The ids are left out when the resubscription
 * failed.
 */
public class TopicResubscriptionStatus implements Attributes2 {

    /**
     * Each definition's first argument equals its index here and the case that returns it in
     * getAttributeInfo, so a new attribute has to be added to this array, getAttributeInfo, encode
     * and decode alike.
     */
    public static final AttributeDefinition ATTRIBUTE_DEFINITIONS[] = {
        new AttributeDefinition(0, 4, "topic"),
        new AttributeDefinition(1, 1, "topicId"),
        new AttributeDefinition(2, 1, "subscriptionId"),
        new AttributeDefinition(3, 0, "status")
    };

    private String topic;
    private Long topicId;
    private Long subscriptionId;
    private ResponseStatus status;

    public TopicResubscriptionStatus() {
        init();
    }

    public void reset() {
        init();
    }

    /**
     * After init the topic is the empty string, both ids are null until their setters are called,
     * and status is a fresh ResponseStatus; reset restores exactly this state.
     */
    private void init() {
        topic = "";
        topicId = null;
        subscriptionId = null;
        status = new ResponseStatus();
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setTopicId(Long topicId) {
        this.topicId = topicId;
    }

    public void setSubscriptionId(Long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public ResponseStatus status() {
        return status;
    }

    /**
     * Copies are refused: clone always throws.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * An unknown id gives null here, whereas decode throws IllegalArgumentException for the same
     * id.
     */
    public AttributeDefinition getAttributeInfo(int attributeId) {
        switch (attributeId) {
            case 0: return ATTRIBUTE_DEFINITIONS[0];
            case 1: return ATTRIBUTE_DEFINITIONS[1];
            case 2: return ATTRIBUTE_DEFINITIONS[2];
            case 3: return ATTRIBUTE_DEFINITIONS[3];
        }
        return null;
    }

    public int encode(Encoder encoder) {
        encoder.visit(topic, ATTRIBUTE_DEFINITIONS[0]);
        encoder.visit(topicId, ATTRIBUTE_DEFINITIONS[1]);
        encoder.visit(subscriptionId, ATTRIBUTE_DEFINITIONS[2]);
        encoder.visit(status, ATTRIBUTE_DEFINITIONS[3]);
        return 0;
    }

    /**
     * The status is decoded into the existing object.
     */
    public int decode(FieldVisitor visitor, int attributeId) {
        switch (attributeId) {
            case 0: topic = visitor.visit(topic, ATTRIBUTE_DEFINITIONS[0]); break;
            case 1: topicId = visitor.visit(topicId, ATTRIBUTE_DEFINITIONS[1]); break;
            case 2: subscriptionId = visitor.visit(subscriptionId, ATTRIBUTE_DEFINITIONS[2]); break;
            case 3: visitor.visit(status, ATTRIBUTE_DEFINITIONS[3]); break;
            default: throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
        }
        return 0;
    }
}
