/*
 * Exposes a list of SequenceItem objects as attribute 0, described with a SequenceItem instance
 * and the SEQUENCE datatype, to the Attributes2 encode and decode visitors.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class SequenceAttribute implements Attributes2 {

    private ArrayList<SequenceItem> list;

    public static final  AttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
        new AttributeDefinition(0, 0, "list", false, new SequenceItem(), Schema.Datatype.SEQUENCE)
    };

    public SequenceAttribute() {
        init();
    }


    public void reset() {
        init();
    }

    private void init() {
        // reset allocates a new empty list instead of emptying the old one, so a list handed to a
        // visitor earlier keeps its contents.
        list = new ArrayList<SequenceItem>();
    }
    
    /**
     * Copying is refused for every instance.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    @Override
    public AttributeDefinition getAttributeInfo(int id) {
        // Ids other than 0 yield null here, while decode throws for them.
        switch (id) {
            case 0:
                return ATTRIBUTE_DEFINITIONS[0];
            default:
                return null;
        }
    }

    @Override
    public int encode(Encoder encoder) {
        encoder.visit(list, ATTRIBUTE_DEFINITIONS[0]);
        return 0;
    }

    @Override
    public int decode(FieldVisitor visitor, int attributeId) {
        switch (attributeId) {
            case 0:
                // The visitor receives the held list itself and nothing is assigned back, so
                // decoded items reach this object only through that list.
                visitor.visit(list, ATTRIBUTE_DEFINITIONS[0]);
                break;
            default:
                throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
        }
        return 0;
    }

}
