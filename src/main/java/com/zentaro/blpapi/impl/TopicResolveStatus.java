/*
 * Holds the outcome of resolving one topic: the requested and resolved topic strings, an optional
 * FailureDetail and a correlation id, addressed as attributes 0 to 3. decode stores one attribute
 * per call, chosen by id. encode visits all four from id 3 down to 0, including a null
 * resolveError. reset restores the defaults: empty strings, no error and id 0.
 */
package com.zentaro.blpapi.impl;

public class TopicResolveStatus implements Attributes2 {

    public static final AttributeDefinition ATTRIBUTE_DEFINITIONS [] = new AttributeDefinition [] {
        new AttributeDefinition (0, 4, "topicString"),
        new AttributeDefinition (1, 0, "resolveError"),
        new AttributeDefinition (2, 4, "resolvedTopicString"),
        new AttributeDefinition (3, 1, "correlationid"),
    };

    private String topicString; // topicString
    private String resolvedTopicString; // resolvedTopicString
    private FailureDetail resolveError; // resolveError
    private int correlationId; // correlationId

    public TopicResolveStatus() {
        init();
    }

    public void reset() {
        init();
    }

    private void init() {
        correlationId = 0;
        resolveError = null;
        topicString ="";
        resolvedTopicString = "";
    }

    public int getCorrelationId() {
        return correlationId;
    }

    public String getResolvedTopicString() {
        return resolvedTopicString;
    }

    public FailureDetail getResolveError() {
        return resolveError;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new java.lang.CloneNotSupportedException();
    }

    public AttributeDefinition getAttributeInfo(int attributeId) {

        switch (attributeId) {

            case 0 : return ATTRIBUTE_DEFINITIONS[0];
            case 1 : return ATTRIBUTE_DEFINITIONS[1];
            case 2 : return ATTRIBUTE_DEFINITIONS[2];
            case 3 : return ATTRIBUTE_DEFINITIONS[3];
        }
        return null;
    }

    public int encode(Encoder encoder) {

        encoder.visit(correlationId, ATTRIBUTE_DEFINITIONS[3]);
        encoder.visit(resolvedTopicString, ATTRIBUTE_DEFINITIONS[2]);
        encoder.visit(resolveError, ATTRIBUTE_DEFINITIONS[1]);
        encoder.visit(topicString, ATTRIBUTE_DEFINITIONS[0]);

        return 0;
    }
    public int decode(FieldVisitor visitor, int attributeId) {

        switch (attributeId) {
            case 0 : {
                // The visitor receives the current value and its return value replaces it; ids 2
                // and 3 work the same way.
                topicString = visitor.visit(topicString, ATTRIBUTE_DEFINITIONS[0]);
                break;
            }
            case 1 : {
                // A new FailureDetail is made on every visit of id 1, so a non-null resolveError
                // after decode means that attribute was read since the last reset or construction.
                resolveError = new FailureDetail();
                visitor.visit(resolveError, ATTRIBUTE_DEFINITIONS[1]);
                break;
            }
            case 2 : {
                resolvedTopicString = visitor.visit(resolvedTopicString, ATTRIBUTE_DEFINITIONS[2]);
                break;
            }
            case 3 : {
                correlationId = visitor.visit(correlationId, ATTRIBUTE_DEFINITIONS[3]);
                break;
            }
            // Ids outside 0 to 3 are rejected here, whereas getAttributeInfo returns null for
            // them.
            default: throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
        }

        return 0;
    }

}
