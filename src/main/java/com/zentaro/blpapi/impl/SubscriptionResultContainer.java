/*
 * Holds the list of SubscriptionStatusInfo results and exposes it as a single sequence attribute
 * with id 0, named "subscriptionResult". encode and decode pass the live list to the visitor, so
 * decoding appends into the list that getSubscriptionResults returns. reset swaps in a new empty
 * list, which detaches references taken earlier.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public final class SubscriptionResultContainer implements Attributes2 {
    private ArrayList<SubscriptionStatusInfo> subscriptionResults;
    public static final AttributeDefinition ATTRIBUTE_DEFINITIONS[] = { new AttributeDefinition(0, 0, "subscriptionResult", false,
            new SubscriptionStatusInfo(), Schema.Datatype.SEQUENCE) };

    public final void init() {
        this.subscriptionResults = new ArrayList<>();
    }

    @Override
    public final AttributeDefinition getAttributeInfo(int i) {
        switch (i) {
            case 0:
                return ATTRIBUTE_DEFINITIONS[0];
            default:
                return null;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public SubscriptionResultContainer() {
        this.init();
    }

    @Override
    public final void reset() {
        this.init();
    }

    public final ArrayList<SubscriptionStatusInfo> getSubscriptionResults() {
        return this.subscriptionResults;
    }

    /**
     * Only attribute id 0 is decoded, and any other id throws IllegalArgumentException.
     */
    @Override
    public int decode(FieldVisitor reader, int i) {
        switch (i) {
            case 0:
                reader.visit(this.subscriptionResults, ATTRIBUTE_DEFINITIONS[0]);
                return 0;
        }
        throw new IllegalArgumentException("Invalid attributeid: " + i);
    }

    @Override
    public int encode(Encoder writer) {
        writer.visit(this.subscriptionResults, ATTRIBUTE_DEFINITIONS[0]);
        return 0;
    }
}
