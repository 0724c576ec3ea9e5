package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

/**
 * The object id resolve response: either an error for the whole request, id 0, or the per-topic
 * results, id 1, a sequence of TopicResolveStatus matched to the request by correlation id.
 */
public class ObjectIdResolveResponse implements Attributes2 {

    public static final AttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
        new AttributeDefinition(0, 0, "error"),
        new AttributeDefinition(1, 0, "resolveResults", false,
                new TopicResolveStatus(), Schema.Datatype.SEQUENCE)
    };

    private FailureDetail error;
    /**
     * Null means not decoded. An empty list means results arrived with no entries.
     */
    private ArrayList<TopicResolveStatus> results;

    public ObjectIdResolveResponse() {
        init();
    }

    public void reset() {
        init();
    }

    /**
     * No error and no results until a decode fills one of them.
     */
    private void init() {
        error = null;
        results = null;
    }

    public boolean hasError() {
        return error != null;
    }

    public FailureDetail getError() {
        // Null unless hasError() is true.
        return error;
    }

    public boolean hasResults() {
        return results != null;
    }

    public Iterable<TopicResolveStatus> getResults() {
        // Null unless hasResults() is true, so check that first.
        return results;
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
        // Unknown ids give null here, while decode throws.
        return null;
    }

    /**
     * Only the attribute that is present is written.
     */
    public int encode(Encoder encoder) {
        if (error != null) {
            encoder.visit(error, ATTRIBUTE_DEFINITIONS[0]);
        }
        // Not an else: if decode filled both error and results, both are written.
        if (results != null) {
            encoder.visit(results, ATTRIBUTE_DEFINITIONS[1]);
        }
        return 0;
    }

    public int decode(FieldVisitor visitor, int attributeId) {
        switch (attributeId) {
            case 0:
                // A repeated id replaces the earlier object; nothing is merged.
                error = new FailureDetail();
                visitor.visit(error, ATTRIBUTE_DEFINITIONS[0]);
                return 0;
            case 1:
                results = new ArrayList<TopicResolveStatus>();
                visitor.visit(results, ATTRIBUTE_DEFINITIONS[1]);
                return 0;
            default:
                throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
        }
    }
}
