package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

/**
 * This class models the functionality for allowing a caller to
 * encode or decode the response to a resubscribe request, and
 * includes the list of resubscription results
 */
public final class ResubscriptionAttributes implements Attributes2 {

    /**
     * init replaces this list rather than clearing it, so a list returned earlier by
     * getResubscriptionResults keeps its entries after reset.
     */
    private ArrayList<SubscriptionStatusInfo> resubscriptionResults;

    /**
     * The single attribute, id 0, is a sequence of SubscriptionStatusInfo entries.
     */
    public final static AttributeDefinition[] ATTRIBUTE_DEFINITIONS =
    new AttributeDefinition[] {
            new AttributeDefinition(
                0, 0, "resubscriptionResult", false,
                new SubscriptionStatusInfo(),
                Schema.Datatype.SEQUENCE),
    };

    /**
     * Unknown ids give null here, while decode throws IllegalArgumentException for the same ids.
     */
    @Override
    public final AttributeDefinition getAttributeInfo(int attributeid) {
        switch (attributeid) {
        case 0:
            return ATTRIBUTE_DEFINITIONS[0];
        }
        return null;
    }

    /**
     * Construct an <code>ResubscriptionAttributes</code> object with default values.
     */
    public ResubscriptionAttributes() {
        init();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Reset this <code>ResubscriptionAttributes</code> to its default value.
     */
    @Override
    public final void reset() {
        init();
    }

    /**
     * Decodes the attribute corresponding to the specified
     * <code>attributeid</code> into this schema unit from the specified
     * <code>streamIn</code>, and returns 0. If there is no
     * attribute corresponding to the specified <code>attributeid</code> then
     * throws <code>IllegalArgumentException</code>.
     */
    @Override
    public int decode(FieldVisitor streamIn, int attributeid)
    {

        switch (attributeid) {
            case 0:
                // The reader gets the current list, so call reset first to decode into an empty
                // one.
                streamIn.visit(resubscriptionResults, ATTRIBUTE_DEFINITIONS[0]);
                return 0;
        }
        throw new IllegalArgumentException("Invalid attributeid: " + attributeid);
    }

    /**
     * Encodes this <code>ResubscriptionAttributes</code> object into the specified
     * <code>streamOut</code> and returns zero.
     */
    @Override
    public int encode(Encoder streamOut) {
        streamOut.visit(resubscriptionResults, ATTRIBUTE_DEFINITIONS[0]);
        return 0;
    }

    /**
     * Returns the list of {@link SubscriptionStatusInfo} within this {@code ResubscriptionAttributes}
     *
     * @return the list of resubscription results within this response <code>ResubscriptionAttributes</code>
     */
    public final ArrayList<SubscriptionStatusInfo> getResubscriptionResults() {
        // This returns the list itself, so changes the caller makes are encoded by the next
        // encode.
        return resubscriptionResults;
    }

    /**
     * Initialize the attributes.
     */
    public final void init() {
        // reset only delegates here, and being public this also lets callers drop the results
        // directly.
        resubscriptionResults = new ArrayList<SubscriptionStatusInfo>();
    }

}
