/*
 * Exposes one attribute, a sequence of ElementItem values, to the Encoder and FieldVisitor code.
 * encode and decode both hand the same children list to the visitor, which reads it or fills it in
 * place, and reset swaps in a fresh empty list.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

/**
 * Has a single attribute, id 0, which is the ElementItem sequence held in children.
 */
public class ListAttributes implements Attributes2 {
    private ArrayList<ElementItem> children;
    
    public static final AttributeDefinition[] attributeDefinitions = {
        new AttributeDefinition(
            0,
            0,
            "list",
            false,
            new ElementItem(),
            Schema.Datatype.SEQUENCE),
    };
    
    public ListAttributes() {
        init();
    }

    @Override
    public void reset() {
        init();
    }
    
    private void init() {
        // Replaces the list rather than clearing it, so a list obtained earlier from getChildren
        // keeps its old items after reset.
        children = new ArrayList<ElementItem>();
    }
    
    public ArrayList<ElementItem> getChildren() {
        return children;
    }

    // 
    // Object
    //
    
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
    
    // 
    // Attributes2
    //

    @Override
    public AttributeDefinition getAttributeInfo(int id) {
        switch (id) {
        case 0:
            return attributeDefinitions[0];
        }
        
        // Any id other than 0 gives null here, while decode throws for the same id.
        return null;
    }

    @Override
    public int encode(Encoder encoder) {
    	encoder.visit(children, ListAttributes.attributeDefinitions[0]);
        return 0;
    }

	@Override
	public int decode(FieldVisitor visitor, int id) {
		switch (id) {
		case 0:
			visitor.visit(children, ListAttributes.attributeDefinitions[0]);
			break;
		default:
			throw new IllegalArgumentException("Invalid attributeid: " + id);
		}
		return 0;
	}
}
