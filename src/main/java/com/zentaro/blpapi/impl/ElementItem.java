/*
 * Record with a single long attribute, topicId, at ordinal 0. encode and decode use it through the
 * shared attributeDefinitions entry. Construction and reset both set topicId to 0. clone always
 * throws CloneNotSupportedException, so SchemaEncoder.copyElement copies an ElementItem by
 * default-constructing it, and the copy always has topicId 0.
 */
package com.zentaro.blpapi.impl;

public class ElementItem implements Attributes2
{
    private long topicId;

    public static final AttributeDefinition[] attributeDefinitions = 
    {
        new AttributeDefinition(0, 1, "topicId")
    };

    
    public ElementItem()
    {
        init();
    }

    public void reset()
    {
        init();
    }

    private void init()
    {
        this.topicId = 0;
    }

    public long getTopicId()
    {
        return this.topicId;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException
    {        
        throw new CloneNotSupportedException();
    }
    
    
    @Override
    public AttributeDefinition getAttributeInfo(int ordinal)
    {
        // Only ordinal 0 is defined; any other ordinal gives null here, while decode throws for
        // it.
        switch(ordinal)
        {
        case 0:
            return attributeDefinitions[0];
        default:
            return null;            
        }               
    }
    
    
    @Override
    public int encode(Encoder encoder)
    {
        encoder.visit(this.topicId, attributeDefinitions[0]);
        return 0;
    }

    
    @Override
    public int decode(FieldVisitor fv, int ordinal)
    {               
        switch(ordinal)
        {
        case 0:
            // The visitor receives the current value and returns the new value, which is stored.
            this.topicId = fv.visit(
                    this.topicId, 
                    attributeDefinitions[0]);
            return 0;
        default:
            throw new IllegalArgumentException(
                    "Invalid attributeid: " + ordinal);
        }        
    }
}
