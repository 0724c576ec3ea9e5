/*
 * Holds subscription results as a list of Long values, exposed as attribute 0 with the INT64
 * datatype to the Attributes2 encode and decode visitors; getResults returns the live list.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class SubscriptionResultList implements Attributes2 {

    private ArrayList<Long> results;
    
    public final static AttributeDefinition[] ATTRIBUTE_DEFINITIONS = new AttributeDefinition[]{
            new AttributeDefinition(0, 0, "subscriptionResult", false, new Long(0L), Schema.Datatype.INT64),
        };

    @Override
    public final AttributeDefinition getAttributeInfo(int id) {
        // Ids other than 0 yield null here, while decode throws IllegalArgumentException for them.
        switch (id) {
            case 0:
                return ATTRIBUTE_DEFINITIONS[0];
         default:
                return null;
        }
    }

    public SubscriptionResultList() {
        init();
    }
    
    @Override
    public Object clone() {
        return null;
    }

    public final void reset() {
        init();
    }

    public int decode(FieldVisitor visitor, int attributeId) {
        switch(attributeId) {
            case 0:
                // The held list is passed by reference and nothing is assigned back, so decoded
                // values reach this object only through that list.
                visitor.visit(results, ATTRIBUTE_DEFINITIONS[0]);
                break;
            default:
                throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
        }
        return 0;
    }
 
    public int encode(Encoder encoder) {
        encoder.visit(results, SubscriptionResultList.ATTRIBUTE_DEFINITIONS[0]);
        return 0;
    }

    public final ArrayList<Long> getResults() {
        return results;
    }

    /**
     * Two instances are equal when their result lists hold equal Long values in the same order.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        
        if (o instanceof SubscriptionResultList) {
            SubscriptionResultList ref = (SubscriptionResultList)o;
            return this.results.equals(ref.results); 
        }
        
        return false;
    }
    
    /**
     * Builds a new list, so after reset a list previously returned by getResults is no longer
     * attached to this object.
     */
    private final void init() {
        results = new ArrayList<Long>();
    }

}
