package com.zentaro.blpapi.impl;

/**
 * Encodes three attributes in ATTRIBUTE_DEFINITIONS order; the *_ID constants double as array
 * indexes and must match each entry's first argument.
 */
public class TopicAttributes implements aA
{
    private String      topic;
    private String      filters;
    private long        topicId;

    public TopicAttributes() {
        init();
    }

    public void reset() {
        init();
    }

    /**
     * Reset sets the strings to empty, never null, so encoding always has a value.
     */
    private void init() {
        topic = new String();
        filters = new String();
        topicId = 0;
    }

    public String getTopic() {
        return topic;
    }

    public long getTopicId() {
        return topicId;
    }

    /**
     * Cloning is explicitly refused.
     */
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public eY b(int attributeId) {
        switch (attributeId) {
        case TOPIC_ID:
            return ATTRIBUTE_DEFINITIONS[TOPIC_ID];
        case FILTERS_ID:
            return ATTRIBUTE_DEFINITIONS[FILTERS_ID];
        case TOPIC_ID_ID:
            return ATTRIBUTE_DEFINITIONS[TOPIC_ID_ID];
        default:
            return null;
        }
    }

    public int a(cR encoder) {
        encoder.a(topic, ATTRIBUTE_DEFINITIONS[TOPIC_ID]);
        encoder.a(filters, ATTRIBUTE_DEFINITIONS[FILTERS_ID]);
        encoder.a(topicId, ATTRIBUTE_DEFINITIONS[TOPIC_ID_ID]);
        return 0;
    }
    /**
     * Unknown IDs throw here, whereas b(int) returns null for them.
     */
    public int a(be visitor, int attributeId) {
        switch(attributeId) {
        case TOPIC_ID:
            topic = visitor.b(topic, ATTRIBUTE_DEFINITIONS[TOPIC_ID]);
            break;
        case FILTERS_ID:
            filters = visitor.b(filters,
                                       ATTRIBUTE_DEFINITIONS[FILTERS_ID]);
            break;
        case TOPIC_ID_ID:
            topicId = visitor.b(topicId, ATTRIBUTE_DEFINITIONS[TOPIC_ID_ID]);
            break;
        default: throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
        }

        return 0;
    }

    public final static int      TOPIC_ID               = 0;
    public final static int      FILTERS_ID             = 1;
    public final static int      TOPIC_ID_ID            = 2;

    public final static eY[] ATTRIBUTE_DEFINITIONS = {
        new eY(TOPIC_ID, 4, "topic"),
        new eY(FILTERS_ID, 4, "filters"),
        new eY(TOPIC_ID_ID, 1, "topicId"),
    };
}
