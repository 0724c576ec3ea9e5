/*
 * Holds four lists of Integer (consumed services, consumed eids, published services, published
 * eids) and exposes each to an Encoder or a FieldVisitor together with its ATTRIBUTES entry. init
 * runs from the constructor and from reset and replaces every list with a new empty ArrayList, so
 * lists handed out earlier by the getters are no longer connected to the object after a reset.
 * decode passes the existing list and ignores the visitor's return value, so decoded values arrive
 * only by changes made to that list in place.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

public class ServiceEidAttributes implements Attributes2 {
    public ServiceEidAttributes() {
        init();
    }

    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
    
    public void reset() {
        init();
    }

    /**
     * Returns null for any ordinal outside 0 to 3 instead of throwing.
     */
    public AttributeDefinition getAttributeInfo(int ordinal) {
        switch (ordinal) {
        case ATTRIBUTE_CONSUME_SERVICES:
            return ATTRIBUTES[ATTRIBUTE_CONSUME_SERVICES];
        case ATTRIBUTE_CONSUME_EIDS:
            return ATTRIBUTES[ATTRIBUTE_CONSUME_EIDS];
        case ATTRIBUTE_PUBLISH_SERVICES:
            return ATTRIBUTES[ATTRIBUTE_PUBLISH_SERVICES];
        case ATTRIBUTE_PUBLISH_EIDS:
            return ATTRIBUTES[ATTRIBUTE_PUBLISH_EIDS];
        }
        return null;
    }

    /**
     * Visits the four lists in ordinal order and returns 0; empty lists are passed as well, never
     * skipped.
     */
    public int encode(Encoder encoder) {
        encoder.visit(consumeServices,
                ATTRIBUTES[ATTRIBUTE_CONSUME_SERVICES]);
        encoder.visit(consumeEids,
                ATTRIBUTES[ATTRIBUTE_CONSUME_EIDS]);
        encoder.visit(publishServices,
                ATTRIBUTES[ATTRIBUTE_PUBLISH_SERVICES]);
        encoder.visit(publishEids,
                ATTRIBUTES[ATTRIBUTE_PUBLISH_EIDS]);
        return 0;
    }

    /**
     * An unknown id throws IllegalArgumentException, and each accepted id returns 0.
     */
    public int decode(FieldVisitor visitor, int attributeid) {
        switch (attributeid) {
        case ATTRIBUTE_CONSUME_SERVICES:
            visitor.visit(consumeServices,
                    ATTRIBUTES[ATTRIBUTE_CONSUME_SERVICES]);
            break;
        case ATTRIBUTE_CONSUME_EIDS:
            visitor.visit(consumeEids,
                    ATTRIBUTES[ATTRIBUTE_CONSUME_EIDS]);
            break;
        case ATTRIBUTE_PUBLISH_SERVICES:
            visitor.visit(publishServices,
                    ATTRIBUTES[ATTRIBUTE_PUBLISH_SERVICES]);
            break;
        case ATTRIBUTE_PUBLISH_EIDS:
            visitor.visit(publishEids,
                    ATTRIBUTES[ATTRIBUTE_PUBLISH_EIDS]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: "
                    + attributeid);
        }
        return 0;
    }

    /**
     * The getters return the live lists, not copies, so a caller's additions show up in the next
     * encode.
     */
    public java.util.ArrayList<Integer> getConsumeServices() {
        return consumeServices;
    }

    public java.util.ArrayList<Integer> getConsumeEids() {
        return consumeEids;
    }

    public java.util.ArrayList<Integer> getPublishServices() {
        return publishServices;
    }

    public java.util.ArrayList<Integer> getPublishEids() {
        return publishEids;
    }

    private final void init() {
        this.consumeServices = new java.util.ArrayList<Integer>();
        this.consumeEids = new java.util.ArrayList<Integer>();
        this.publishServices = new java.util.ArrayList<Integer>();
        this.publishEids = new java.util.ArrayList<Integer>();
    }

    public static final int ATTRIBUTE_CONSUME_SERVICES = 0;

    public static final int ATTRIBUTE_CONSUME_EIDS = 1;

    public static final int ATTRIBUTE_PUBLISH_SERVICES = 2;

    public static final int ATTRIBUTE_PUBLISH_EIDS = 3;

    /**
     * Each entry declares INT32 as its element datatype and passes Integer 0 as its fifth
     * argument. Each array position must equal its ATTRIBUTE_ ordinal, because every lookup
     * indexes the array by that constant.
     */
    public static final AttributeDefinition [] ATTRIBUTES = {
        new AttributeDefinition(
            ATTRIBUTE_CONSUME_SERVICES,
            1,
            "ConsumeServices",
            false, new Integer(0),
            Schema.Datatype.INT32),
        new AttributeDefinition(
            ATTRIBUTE_CONSUME_EIDS,
            1,
            "ConsumeEids",
            false, new Integer(0),
            Schema.Datatype.INT32),
        new AttributeDefinition(
            ATTRIBUTE_PUBLISH_SERVICES,
            1,
            "PublishServices",
            false, new Integer(0),
            Schema.Datatype.INT32),
        new AttributeDefinition(
            ATTRIBUTE_PUBLISH_EIDS,
            1,
            "PublishEids",
            false, new Integer(0),
            Schema.Datatype.INT32)
        };
    private java.util.ArrayList<Integer> consumeServices;
    private java.util.ArrayList<Integer> consumeEids;
    private java.util.ArrayList<Integer> publishServices;
    private java.util.ArrayList<Integer> publishEids;
}
