/*
 * Wraps a list of topic strings as a single STRING attribute with id 0, and hands the live list to
 * encoders and decoding visitors. The constructor and reset both install a new empty list.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public final class TopicStringList implements Attributes2 {
    private ArrayList<String> topicStrings;
    /**
     * Entry 0 is the only one; for any other id, getAttributeInfo returns null and decode throws.
     */
    public static final AttributeDefinition[] ATTRIBUTE_DEFINITIONS = new AttributeDefinition[] {
        new AttributeDefinition(
            0, 0, "topicStringList", false, new String(), Schema.Datatype.STRING),
    };

    @Override
    public AttributeDefinition getAttributeInfo(int attributeId) {
        switch(attributeId) {
            case 0:
                return ATTRIBUTE_DEFINITIONS[0];
            default:
                return null;
        }
    }

    public TopicStringList() {
        init();
    }

    @Override
    public void reset() {
        init();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    @Override
    public final int decode(FieldVisitor dv, int attributeid)
            throws IllegalArgumentException {
        switch(attributeid) {
            case 0:
                // The visitor receives the field itself, so anything it adds lands in this
                // object's list until the next reset.
                dv.visit(topicStrings, ATTRIBUTE_DEFINITIONS[0]);
                return 0;
            default:
                throw new IllegalArgumentException("Invalid attributeid: " + attributeid);
        }
    }

    @Override
    public final int encode(Encoder encoder) {
        encoder.visit(topicStrings, ATTRIBUTE_DEFINITIONS[0]);
        // The status is always 0, whatever the encoder does.
        return 0;
    }

    private void init() {
        topicStrings = new ArrayList<String>();
    }

    public ArrayList<String> getTopicStrings() {
        return topicStrings;
    }

    @Override
    public String toString() {
        // The strings are joined with no separator, so ["a", "bc"] gives "abc", and a null element
        // is appended as the text null.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < topicStrings.size(); i++)
            sb.append(topicStrings.get(i));
        return sb.toString();
    }
}
