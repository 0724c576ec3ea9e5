/*
 * Holds the list of service entries that make up a register request body and moves it to and from
 * the wire through its single sequence attribute. The list is created in init, so it is never
 * null; callers add entries through getItems before encode, and reset discards them by starting a
 * new empty list.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

/**
 * Body of the V3 RegisterRequestServiceRequest (message type 1278): one attribute, a sequence of
 * ServiceAttributes entries, one per service code to register.
 */
public class RegisterRequestServiceRequest implements Attributes2 {
    private ArrayList<ServiceAttributes> items;

    public final static AttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
        new AttributeDefinition(0, 0, "list", false, new ServiceAttributes(),
            Schema.Datatype.SEQUENCE)
    };

    public RegisterRequestServiceRequest() {
        init();
    }

    public void reset() {
        init();
    }

    /**
     * A new list rather than clear(), so a list handed out earlier by getItems keeps its entries.
     */
    private void init() {
        items = new ArrayList<ServiceAttributes>();
    }

    public ArrayList<ServiceAttributes> getItems() {
        return items;
    }

    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public AttributeDefinition getAttributeInfo(int attrId) {
        switch (attrId) {
        case 0: return ATTRIBUTE_DEFINITIONS[0];
        default: return null;
        }
    }

    public int encode(Encoder attrWr) {
        attrWr.visit(items, ATTRIBUTE_DEFINITIONS[0]);
        return 0;
    }

    public int decode(FieldVisitor attrRd, int attrId) {
        switch (attrId) {
        case 0:
            // The visitor is handed the list made by init, not a new one, so call reset before
            // decoding to start from an empty list.
            attrRd.visit(items, ATTRIBUTE_DEFINITIONS[0]);
            break;
        default:
            throw new IllegalArgumentException(
                "Invalid attributeid: " + attrId);
        }
        return 0;
    }
}
