/*
 * Attributes2 record whose whole state is one list. encode and decode hand that live list, not a
 * copy, to the encoder or visitor, so the visitor works directly on this object's contents.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

/**
 * Holds one attribute, id 0, named "list": a sequence whose elements are ElementItem values.
 */
public class ItemList implements Attributes2 {
    private ArrayList<ElementItem> items;
    
    public ItemList() {init();};
    @Override
    public Object clone() throws CloneNotSupportedException {throw new CloneNotSupportedException();}
    /**
     * Unknown ids give null here, while decode throws IllegalArgumentException for them.
     */
    public AttributeDefinition getAttributeInfo(int id) {
        switch (id) {
            case 0: return DEFINITIONS[0];
            default: return null;
        }
    }
    /**
     * reset swaps in a new empty list, so a list obtained earlier from getItems no longer belongs
     * to this object.
     */
    public void reset() {init();};
    public int encode(Encoder enc) {
        enc.visit(items, DEFINITIONS[0]);
        return 0;
    }
    public int decode(FieldVisitor vis, int which) {
        switch (which) {
            case 0: vis.visit(items, DEFINITIONS[0]);
        	        return 0;
            default: throw new IllegalArgumentException("Invalid attributeid: " + which);
        }
    }    

    public ArrayList<ElementItem> getItems() { return items; }
    public final static AttributeDefinition[] DEFINITIONS = {new AttributeDefinition (0, 0, "list", false, new ElementItem(), Schema.Datatype.SEQUENCE),};
    private void init() {
	    items = new ArrayList<ElementItem>(); 
    }
}
