/*
 * Holds a topic identifier and an optional activation hint as an Attributes2 record for the
 * visitor-based codec. The setters fill the record before encode writes both attributes in id
 * order. decode sets one attribute per id as it is read. reset returns to an empty id and a null
 * hint.
 */
package com.zentaro.blpapi.impl;

public class TopicStatus implements Attributes2 {

    private String topicId;
    /**
     * Boxed so that null can mean no hint; init sets it to null, and encode passes that null on to
     * the Encoder.
     */
    private Boolean topicActivationStateHint;

    public TopicStatus() {
        init();
    }

    public void reset() {
       init();
    }

    private void init() {
        topicId = "";
        topicActivationStateHint = null;
    }

    public void setTopicId(String id) {
        topicId = id;
    }

    public void setTopicActivationStateHint(Boolean state) {
        topicActivationStateHint = state;
    }

    private static final int     AT_TOPIC_ID      = 0;
    private static final int     AT_TOPIC_STATE   = 1;

    /**
     * Indexed by the AT_ ids, and built with the three-argument AttributeDefinition constructor.
     */
    public static final AttributeDefinition[] ATTRIBUTE_DEFS = {

        new AttributeDefinition(AT_TOPIC_ID, 4, "topicId"),
        new AttributeDefinition(AT_TOPIC_STATE, 4, "topicActivationStateHint"),

    };

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public AttributeDefinition getAttributeInfo(int id) {

        switch (id) {

        case AT_TOPIC_ID:
            return ATTRIBUTE_DEFS[AT_TOPIC_ID];
        case AT_TOPIC_STATE:
            return ATTRIBUTE_DEFS[AT_TOPIC_STATE];
        default:
            return null;
        }
    }

    public int encode(final Encoder coder) {

        coder.visit(topicId, ATTRIBUTE_DEFS[AT_TOPIC_ID]);

        coder.visit(topicActivationStateHint, ATTRIBUTE_DEFS[AT_TOPIC_STATE]);

        return 0;
    }

    public int decode(FieldVisitor visitor, int id)
    {
        switch (id) {

        case AT_TOPIC_ID:
            topicId = visitor.visit(topicId, ATTRIBUTE_DEFS[AT_TOPIC_ID]);
            break;

        case AT_TOPIC_STATE:
            topicActivationStateHint = visitor.visit(
                    topicActivationStateHint, ATTRIBUTE_DEFS[AT_TOPIC_STATE]);
            break;

        default:
            throw new IllegalArgumentException("Invalid attributeid: " + id);
        }
        return 0;
    }
}
