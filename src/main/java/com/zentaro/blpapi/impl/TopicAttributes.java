/*
 * Holds a topic string, a filter string and a numeric topic id, which an encoder writes and a
 * field visitor reads back one attribute at a time by ID. decode stores whatever the visitor
 * returns for the chosen ID, and encode writes all three attributes in ID order. Construction and
 * reset both go through init, which sets empty strings and zero.
 */
package com.zentaro.blpapi.impl;

public class TopicAttributes implements Attributes2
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

    private void init() {
        // Both strings start empty rather than null, so getTopic never returns null before a
        // decode.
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
     * Cloning is refused on every call; a copy needs a new instance filled by decode.
     */
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * IDs outside 0 to 2 return null instead of throwing.
     */
    public AttributeDefinition getAttributeInfo(int attributeId) {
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

    /**
     * The three attributes are written in ID order, whatever their current values.
     */
    public int encode(Encoder encoder) {
        encoder.visit(topic, ATTRIBUTE_DEFINITIONS[TOPIC_ID]);
        encoder.visit(filters, ATTRIBUTE_DEFINITIONS[FILTERS_ID]);
        encoder.visit(topicId, ATTRIBUTE_DEFINITIONS[TOPIC_ID_ID]);
        return 0;
    }
    /**
     * Unknown IDs throw here, whereas getAttributeInfo(int) returns null for them.
     */
    public int decode(FieldVisitor visitor, int attributeId) {
        switch(attributeId) {
        case TOPIC_ID:
            topic = visitor.visit(topic, ATTRIBUTE_DEFINITIONS[TOPIC_ID]);
            break;
        case FILTERS_ID:
            filters = visitor.visit(filters,
                                       ATTRIBUTE_DEFINITIONS[FILTERS_ID]);
            break;
        case TOPIC_ID_ID:
            topicId = visitor.visit(topicId, ATTRIBUTE_DEFINITIONS[TOPIC_ID_ID]);
            break;
        default: throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
        }

        // Every accepted ID returns 0; an unknown ID throws before reaching here.
        return 0;
    }

    /**
     * These constants index ATTRIBUTE_DEFINITIONS directly, so each must equal its entry's
     * position.
     */
    public final static int      TOPIC_ID               = 0;
    public final static int      FILTERS_ID             = 1;
    public final static int      TOPIC_ID_ID            = 2;

    /**
     * Entries are in ID order because every lookup indexes this array by ID.
     */
    public final static AttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
        new AttributeDefinition(TOPIC_ID, 4, "topic"),
        new AttributeDefinition(FILTERS_ID, 4, "filters"),
        new AttributeDefinition(TOPIC_ID_ID, 1, "topicId"),
    };
}
