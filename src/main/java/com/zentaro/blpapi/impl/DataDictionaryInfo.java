/*
 * Holds the five attributes of a data-dictionary description and exposes them to a visitor-driven
 * decoder and encoder. The static definitions table gives the schema entry for attribute ids 0 to
 * 4; getAttributeInfo, decode and encode all use the same ids, so the table index, the switch
 * cases and the visit order must stay aligned. init supplies empty lists and false flags and runs
 * from both the constructor and reset.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public final class DataDictionaryInfo implements Attributes2
{
   /**
    *   0 - availableDataDictionaryList  (string list)
    *   1 - downloadDataDictionary       (bool)
    *   2 - resolveRequired              (bool)
    *   3 - topicStringList              (string list)
    *   4 - contextList                  (sequence)
    */

    private ArrayList<String> availableDataDictionaryList;
    private /* BOOL  */ boolean downloadDataDictionary;
    private /* BOOL  */ boolean resolveRequired;
    private ArrayList<String> topicStringList;
    private ArrayList<ContextInfo> contextList;
    

    /**
     * Schema wrapper for attribute
     */
    static public final AttributeDefinition[] definitions =
    {
        new AttributeDefinition(0,4,"availableDataDictionaryList",false,new String(),Schema.Datatype.STRING),
        new AttributeDefinition(1,1,"downloadDataDictionary",false),
        new AttributeDefinition(2,1,"resolveRequired",false),
        new AttributeDefinition(3,4,"topicStringList",false,new String(),Schema.Datatype.STRING),
        new AttributeDefinition(4,0,"contextList",false,new ContextInfo(),Schema.Datatype.SEQUENCE),
    };

    /**
     * Array position equals the id given as each entry's first argument, so each case returns the
     * entry at its own index; ids outside 0 to 4 give null here, whereas decode throws for them.
     */
    @Override
    public AttributeDefinition getAttributeInfo(int id)
    {
        switch (id)
        {
        case 0:
            return definitions[0];
        case 1:
            return definitions[1];
        case 2:
            return definitions[2];
        case 3:
            return definitions[3];
        case 4:
            return definitions[4];
        default:
            return null;
        }
    }

    public DataDictionaryInfo()
    {
        init();
    }

    /**
     * Copying is refused outright with CloneNotSupportedException.
     */
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();  
    }

    public final void reset()
    {
        init();
    }

    public final int decode(
        FieldVisitor field, int id)
    {
        // For the lists the visitor's return is ignored, so anything decoded must go into the
        // passed list itself; the two booleans are primitives and take the returned value.
        switch (id)
        {
        case 0 : 
            field.visit(availableDataDictionaryList, definitions[0]);
            break;
        case 1 : 
            downloadDataDictionary = field.visit(downloadDataDictionary, definitions[1]);
            break;
        case 2 : 
            resolveRequired = field.visit(resolveRequired, definitions[2]);
            break;
        case 3 : 
            field.visit(topicStringList, definitions[3]);
            break;
        case 4 : 
            field.visit(contextList, definitions[4]);
            break;
        default : throw new IllegalArgumentException("Invalid attributeid: "+id);
        }

        // Always returns 0; decode reports no error code of its own.
        return 0;
    }

    public final void setDownloadDataDictionary( boolean downloadDataDictionary )
    {
        this.downloadDataDictionary = downloadDataDictionary;
    }

    public final void setResolveRequired( boolean resolveRequired )
    {
        this.resolveRequired = resolveRequired;
    }

    public final int encode(
        Encoder encoder)
    {

        // All five attributes are visited on every call, in id order, whether or not a list is
        // empty; the encoder's return codes are ignored.
        encoder.visit(availableDataDictionaryList, definitions[0]);
        encoder.visit(downloadDataDictionary, definitions[1]);
        encoder.visit(resolveRequired, definitions[2]);
        encoder.visit(topicStringList, definitions[3]);
        encoder.visit(contextList, definitions[4]);

        return 0;
    }

    public ArrayList<String> getTopicStringList()
    {
        return topicStringList;
    }

    public ArrayList<ContextInfo> getContextList()
    {
        return contextList;
    }

    /**
     * Compares all five fields; the list fields are set by init and have no setters, so they are
     * non-null here.
     */
    public final boolean equals(Object other)
    {
        if (this == other)
            return true;

        if (other instanceof DataDictionaryInfo) {
             
            DataDictionaryInfo o = (DataDictionaryInfo)other;
            return downloadDataDictionary == o.downloadDataDictionary &&
                   resolveRequired == o.resolveRequired &&
                   availableDataDictionaryList.equals(o.availableDataDictionaryList) &&
                   topicStringList.equals(o.topicStringList) &&
                   contextList.equals(o.contextList);
        }

        return false;
    }

    /**
     * Assigns fresh lists rather than clearing the old ones, so a list obtained earlier from a
     * getter keeps its contents after reset.
     */
    private final void init()
    {
        availableDataDictionaryList = new ArrayList<String>();
        downloadDataDictionary = false;
        resolveRequired = false;
        topicStringList = new ArrayList<String>();
        contextList = new ArrayList<ContextInfo>();
    }

}
