/*
 * Holds one encodable attribute, id 0, which is a sequence of SubscriptionAttributes. encode and
 * decode both pass the list object itself to the visitor, which reads or fills it in place.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class ElementList implements Attributes2 {
    private ArrayList<SubscriptionAttributes> list;
    
    public final static AttributeDefinition[] ATTRIBUTE_DEFINITIONS =
        new AttributeDefinition[] {
                new AttributeDefinition(0, 0, "list", false, new SubscriptionAttributes(), Schema.Datatype.SEQUENCE)
    };
    
    public ElementList() {
        init();
    }    
    
    public void reset() {
        // Replaces the list rather than clearing it, so a list obtained earlier from getList keeps
        // its contents.
        init();
    }

    
    private void init() {
        list = new ArrayList<SubscriptionAttributes>();
    }
    
    public ArrayList<SubscriptionAttributes> getList() {
        return list;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public AttributeDefinition getAttributeInfo(int attributeId) {
        // Unknown ids return null here, whereas decode throws IllegalArgumentException for them.
        switch(attributeId) {
        case 0:
            return ATTRIBUTE_DEFINITIONS[0];
        default:
            return null;
        }
    }

    public int encode(Encoder encoder) {
        encoder.visit(this.list, ATTRIBUTE_DEFINITIONS[0]);
        // Returns 0 whatever the encoder does with the list.
        return 0;
    }


    public int decode(FieldVisitor visitor, int attributeId) {
        switch(attributeId) {
        case 0:
            visitor.visit(this.list, ATTRIBUTE_DEFINITIONS[0]);
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
        }
        
        return 0;

    }
}
