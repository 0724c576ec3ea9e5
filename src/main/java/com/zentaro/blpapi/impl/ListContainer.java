/*
 * Holds a list of TopicState objects and exposes it to encoders and decoders as a single sequence
 * attribute with id 0, named "list". encode and decode both hand the live list to the visitor, so
 * decoding fills this same list in place. reset replaces the list with a new empty one, so a list
 * obtained earlier from getElements does not see later decodes. Cloning is refused.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class ListContainer implements Attributes2 {
  private ArrayList<TopicState> elements;
  public static final AttributeDefinition ATTRIBUTE_DEFINITIONS[] = {
    new AttributeDefinition(0,0,"list",false,new TopicState(),
            Schema.Datatype.SEQUENCE),
  };

  public ListContainer() {
    init();
  }

  public void reset() {
    init();
  }

  private void init() {
    elements = new ArrayList<TopicState>();
  }

  public ArrayList<TopicState> getElements() {
    return elements;
  }

  public Object clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }

  public AttributeDefinition getAttributeInfo(int id) {
    switch(id) {
      // Only id 0 is defined. Any other id yields null here, whereas decode throws for the same
      // id.
      case 0: return ATTRIBUTE_DEFINITIONS[0];
      default: return null;
    }
  }

  public int encode(Encoder encoder) {
    encoder.visit(elements,ATTRIBUTE_DEFINITIONS[0]);
    return 0;
  }

  public int decode(FieldVisitor decoder, int attributeId) {
    switch(attributeId) {
      case 0: {
        decoder.visit(elements,ATTRIBUTE_DEFINITIONS[0]);
        return 0;
      }
      default:
        throw new IllegalArgumentException("Invalid attributeid: " 
                        + attributeId);
    }
  }
}
