/*
 * Holds a remove-all flag, five integer id lists and two optional scalars as an Attributes2 record
 * that a generic codec fills and writes through visitors. Each AT_ constant is both an attribute
 * id and the index of its definition in ATTRIBUTE_DEFS, and decode, encode and getAttributeInfo
 * all depend on that match. decode is called once per attribute id as it is read, encode visits
 * every attribute in id order, and reset restores the constructor's state.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class EidAttributes implements Attributes2 {

    /**
     * Each id must equal the position of its entry in ATTRIBUTE_DEFS, so a new attribute needs a
     * definition at the matching index plus a case in decode, encode and getAttributeInfo.
     */
    private static final int AT_REMOVEALL = 0;
    private static final int AT_CONSUMEEIDS = 1;
    private static final int AT_INVALIDEIDS = 2;
    private static final int AT_PRODUCEEIDS = 3;
    private static final int AT_CONSUMESVCS = 4;
    private static final int AT_PRODUCESVCS = 5;
    private static final int AT_BPUID       = 6;
    private static final int AT_SOURCE      = 7;

    /**
     * The five list attributes pass an Integer zero and INT32 as extra arguments, and removeall,
     * bpuid and source use the shorter form; the boolean is true only for bpuid and source.
     */
    public final static AttributeDefinition[] ATTRIBUTE_DEFS = {

            new AttributeDefinition(AT_REMOVEALL,
                    1, "removeall", false),
            new AttributeDefinition(AT_CONSUMEEIDS,
                    1, "consumeEids", false, new Integer(0), Schema.Datatype.INT32),
            new AttributeDefinition(AT_INVALIDEIDS,
                    1, "invalidEids", false, new Integer(0), Schema.Datatype.INT32),
            new AttributeDefinition(AT_PRODUCEEIDS,
                    1, "produceEids", false, new Integer(0), Schema.Datatype.INT32),
            new AttributeDefinition(AT_CONSUMESVCS,
                    1, "consumeSvcs", false, new Integer(0), Schema.Datatype.INT32),
            new AttributeDefinition(AT_PRODUCESVCS,
                    1, "produceSvcs", false, new Integer(0), Schema.Datatype.INT32),
            new AttributeDefinition(AT_BPUID,
                    1, "bpuid", true),
            new AttributeDefinition(AT_SOURCE,
                    1, "source", true) };

    public EidAttributes() {
        init();
    }

    /**
     * Fresh lists are created rather than cleared, so lists handed out earlier by the getters keep
     * their old contents after reset.
     */
    private void init() {

        removeAllFlag = false;
        consumeEids   = new ArrayList<Integer>();
        invalidEids   = new ArrayList<Integer>();
        produceEids   = new ArrayList<Integer>();
        consumeSvcs   = new ArrayList<Integer>();
        produceSvcs   = new ArrayList<Integer>();
        bpuid         = null;
        source        = null;
    }

    public final int decode(FieldVisitor visitor, int id) {
        int result = 0;

        // Scalar fields take the visitor's return value, while list fields are handed to the
        // visitor to fill and its return value is dropped.
        switch (id) {
        case AT_REMOVEALL:
            removeAllFlag = visitor.visit(removeAllFlag,
                    ATTRIBUTE_DEFS[AT_REMOVEALL]);
            break;
        case AT_CONSUMEEIDS:
            visitor.visit(consumeEids,
                    ATTRIBUTE_DEFS[AT_CONSUMEEIDS]);
            break;
        case AT_INVALIDEIDS:
            visitor.visit(invalidEids,
                    ATTRIBUTE_DEFS[AT_INVALIDEIDS]);
            break;
        case AT_PRODUCEEIDS:
            visitor.visit(produceEids,
                    ATTRIBUTE_DEFS[AT_PRODUCEEIDS]);
            break;
        case AT_CONSUMESVCS:
            visitor.visit(consumeSvcs,
                    ATTRIBUTE_DEFS[AT_CONSUMESVCS]);
            break;
        case AT_PRODUCESVCS:
            visitor.visit(produceSvcs,
                    ATTRIBUTE_DEFS[AT_PRODUCESVCS]);
            break;
        case AT_BPUID:
            bpuid = visitor.visit(bpuid,
                    ATTRIBUTE_DEFS[AT_BPUID]);
            break;
        case AT_SOURCE:
            source = visitor.visit(source, ATTRIBUTE_DEFS[AT_SOURCE]);
            break;

        // An id outside 0 to 7 throws here, whereas getAttributeInfo returns null for the same id.
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + id);
        }
        // result is never changed, so decode returns 0 whenever it does not throw.
        return result;
    }

    public final int encode(Encoder coder) {

        // All eight attributes are written in ascending id order, including a null bpuid or source
        // and empty lists.
        coder.visit(removeAllFlag, ATTRIBUTE_DEFS[AT_REMOVEALL]);
        coder.visit(consumeEids, ATTRIBUTE_DEFS[AT_CONSUMEEIDS]);
        coder.visit(invalidEids, ATTRIBUTE_DEFS[AT_INVALIDEIDS]);
        coder.visit(produceEids, ATTRIBUTE_DEFS[AT_PRODUCEEIDS]);
        coder.visit(consumeSvcs, ATTRIBUTE_DEFS[AT_CONSUMESVCS]);
        coder.visit(produceSvcs, ATTRIBUTE_DEFS[AT_PRODUCESVCS]);
        coder.visit(bpuid, ATTRIBUTE_DEFS[AT_BPUID]);
        coder.visit(source, ATTRIBUTE_DEFS[AT_SOURCE]);
        
        return 0;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Always throws, so instances cannot be copied through clone.
        throw new CloneNotSupportedException();
    }

    public AttributeDefinition getAttributeInfo(int id)
    {
        AttributeDefinition ad;
        switch (id) {
        case AT_REMOVEALL:
            ad = ATTRIBUTE_DEFS[AT_REMOVEALL];
            break;
        case AT_CONSUMEEIDS:
            ad = ATTRIBUTE_DEFS[AT_CONSUMEEIDS];
            break;
        case AT_INVALIDEIDS:
            ad = ATTRIBUTE_DEFS[AT_INVALIDEIDS];
            break;
        case AT_PRODUCEEIDS:
            ad = ATTRIBUTE_DEFS[AT_PRODUCEEIDS];
            break;
        case AT_CONSUMESVCS:
            ad = ATTRIBUTE_DEFS[AT_CONSUMESVCS];
            break;
        case AT_PRODUCESVCS:
            ad = ATTRIBUTE_DEFS[AT_PRODUCESVCS];
            break;
        case AT_BPUID:
            ad = ATTRIBUTE_DEFS[AT_BPUID];
            break;
        case AT_SOURCE:
            ad = ATTRIBUTE_DEFS[AT_SOURCE];
            break;
        default:
            ad = null;
            break;
        }
        return ad;
    }

    public final void reset() {
        init();
    }

    /**
     * Reports the flag set by decode; it is false after construction or reset.
     */
    public boolean removeAll() {
        return removeAllFlag;
    }

    /**
     * Returns the live list, so caller changes show up in later encode calls until reset replaces
     * it.
     */
    public ArrayList<Integer> getConsumeEids() {
        return consumeEids;
    }

    public ArrayList<Integer> getConsumeSvcs() {
        return consumeSvcs;
    }

    private boolean            removeAllFlag;
    private ArrayList<Integer> consumeEids;
    private ArrayList<Integer> invalidEids;
    private ArrayList<Integer> produceEids;
    private ArrayList<Integer> consumeSvcs;
    private ArrayList<Integer> produceSvcs;
    private Long               bpuid;
    private Integer            source;
}
