/*
 * Holds a request to resolve object ids. It owns one list of entries, which the encoder walks as
 * the single sequence attribute 0 and the decoder fills as that same attribute.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

/**
 * The object id resolve request: one attribute, id 0, a sequence of ObjectIdResolveRequestEntry.
 */
public class ObjectIdResolveRequest implements Attributes2 {

    public static final AttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
        new AttributeDefinition(0, 0, "resolveRequest", false,
                new ObjectIdResolveRequestEntry(), Schema.Datatype.SEQUENCE)
    };

    private ArrayList<ObjectIdResolveRequestEntry> entries;

    public ObjectIdResolveRequest() {
        init();
    }

    /**
     * reset swaps in a new list, so a list obtained earlier from getEntries keeps its contents.
     */
    public void reset() {
        init();
    }

    private void init() {
        entries = new ArrayList<ObjectIdResolveRequestEntry>();
    }

    public ArrayList<ObjectIdResolveRequestEntry> getEntries() {
        return entries;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public AttributeDefinition getAttributeInfo(int attributeId) {
        switch (attributeId) {
            case 0: return ATTRIBUTE_DEFINITIONS[0];
        }
        // Unknown ids yield null here, whereas decode throws IllegalArgumentException for them.
        return null;
    }

    public int encode(Encoder encoder) {
        // The whole list goes out as one attribute, whether or not it is empty, and the return
        // value is 0 on every call.
        encoder.visit(entries, ATTRIBUTE_DEFINITIONS[0]);
        return 0;
    }

    public int decode(FieldVisitor visitor, int attributeId) {
        switch (attributeId) {
            // The result of visit is not stored, so decoded entries reach this object only through
            // the list passed to the visitor.
            case 0: visitor.visit(entries, ATTRIBUTE_DEFINITIONS[0]); return 0;
            default: throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
        }
    }
}
