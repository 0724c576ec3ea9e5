/*
 * Holds one attribute, a sequence of TopicIdElement items, and hands it to encoder and decoder
 * visitors under attribute id 0, the only id defined. The constructor and reset both install a
 * fresh empty list, and cloning is always refused.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class ListElement2 implements Attributes2
{
    
    public ListElement2()
    {
        init();
    }
    
    public void reset()
    {
        // A new list replaces the old one rather than clearing it, so a list obtained earlier from
        // getItems keeps its contents.
        init();
    }
    
    private void init()
    {
        items = new ArrayList<TopicIdElement>();
    }
    
    public ArrayList<TopicIdElement> getItems()
    {
        // Returns the live list, so items a caller adds here are what encode later writes.
        return items;
    }
    
    @Override
    public Object clone()
        throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }
    
    
    public AttributeDefinition getAttributeInfo(int attributeId) 
    {
        switch(attributeId) {
        case 0:     return attributeDefinitions[0];
        default:    return null;
        }
    }
    
    public int encode(Encoder encoder)
    {
        encoder.visit(items, attributeDefinitions[0]);
        return 0;
    }
    
    public int decode(FieldVisitor reader, int attributeId)
    {
        switch(attributeId) {
        case 0:
        {
            reader.visit(items, attributeDefinitions[0]);
        }   break;
        default:
            // Only id 0 exists; any other id fails here instead of being ignored.
            throw new IllegalArgumentException("Invalid attributeid: " 
                    + attributeId);
        }
        return 0;
    }
    
    private ArrayList<TopicIdElement> items;
    // sequence
    public static final AttributeDefinition[] attributeDefinitions =
    {
        new AttributeDefinition(0,0, "list", false, 
            new TopicIdElement(),
            Schema.Datatype.SEQUENCE)
    };
}
