/*
 * One entry of the resolve request, made of a topic, an optional service id and an index. The
 * entry is encoded in attribute order 0, 1, 2 and decoded one attribute id at a time.
 */
package com.zentaro.blpapi.impl;

/**
 * One topic of an object id resolve request. The index comes back as the correlation id of the
 * matching TopicResolveStatus in the response. Each id equals its index in ATTRIBUTE_DEFINITIONS.
 */
public class ObjectIdResolveRequestEntry implements Attributes2 {

    public static final AttributeDefinition ATTRIBUTE_DEFINITIONS[] = {
        new AttributeDefinition(0, 4, "topicString"),
        new AttributeDefinition(1, 1, "serviceId"),
        new AttributeDefinition(2, 1, "correlationid"),
    };

    private String topic;
    /**
     * Boxed so that the service id can be absent; it stays null until setServiceId is called.
     */
    private Integer serviceId;
    private int index;

    public ObjectIdResolveRequestEntry() {
        init();
    }

    public void reset() {
        init();
    }

    private void init() {
        // Both the constructor and reset use these defaults, so a reused entry keeps no topic,
        // service id or index from its last use.
        topic = "";
        serviceId = null;
        index = 0;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setServiceId(Integer serviceId) {
        this.serviceId = serviceId;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public AttributeDefinition getAttributeInfo(int attributeId) {
        switch (attributeId) {
            case 0: return ATTRIBUTE_DEFINITIONS[0];
            case 1: return ATTRIBUTE_DEFINITIONS[1];
            case 2: return ATTRIBUTE_DEFINITIONS[2];
        }
        return null;
    }

    public int encode(Encoder encoder) {
        encoder.visit(topic, ATTRIBUTE_DEFINITIONS[0]);
        encoder.visit(serviceId, ATTRIBUTE_DEFINITIONS[1]);
        encoder.visit(index, ATTRIBUTE_DEFINITIONS[2]);
        return 0;
    }

    public int decode(FieldVisitor visitor, int attributeId) {
        switch (attributeId) {
            // Each case stores what the visitor returns, so the visitor decides the new value; the
            // current value is passed in as well.
            case 0: topic = visitor.visit(topic, ATTRIBUTE_DEFINITIONS[0]); break;
            case 1: serviceId = visitor.visit(serviceId, ATTRIBUTE_DEFINITIONS[1]); break;
            case 2: index = visitor.visit(index, ATTRIBUTE_DEFINITIONS[2]); break;
            // Ids outside 0 to 2 are rejected here, though getAttributeInfo answers null for them.
            default: throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
        }
        return 0;
    }
}
