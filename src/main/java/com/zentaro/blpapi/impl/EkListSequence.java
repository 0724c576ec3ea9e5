/*
 * Holds the items of an unsubscribe request and hands them, under their single attribute
 * definition, to an Encoder or a FieldVisitor; reset swaps in a fresh empty list.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

/**
 * Unsubscribe request body: one attribute, id 0, named "list", a sequence of EkListItem entries.
 */
public class EkListSequence implements Attributes2 {
    private ArrayList<EkListItem> items;

    /**
     * The EkListItem here serves as the prototype of the list's entries, not as an entry of it.
     */
    public static final AttributeDefinition[] DEFINITIONS = {
        new AttributeDefinition(0, 0, "list", false, new EkListItem(), Schema.Datatype.SEQUENCE)
    };

    public EkListSequence() {
        init();
    }

    public void reset() {
        init();
    }

    private void init() {
        items = new ArrayList<EkListItem>();
    }

    public ArrayList<EkListItem> getItems() {
        return items;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public AttributeDefinition getAttributeInfo(int id) {
        switch (id) {
            case 0:
                return DEFINITIONS[0];
            default:
                return null;
        }
    }

    public int encode(Encoder encoder) {
        encoder.visit(items, DEFINITIONS[0]);
        return 0;
    }

    /**
     * Any id but 0 throws here, while getAttributeInfo returns null for it instead.
     */
    public int decode(FieldVisitor visitor, int id) {
        switch (id) {
            case 0:
                visitor.visit(items, DEFINITIONS[0]);
                return 0;
            default:
                throw new IllegalArgumentException("Invalid attributeid: " + id);
        }
    }
}
