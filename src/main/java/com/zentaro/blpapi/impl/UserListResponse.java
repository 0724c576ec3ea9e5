/*
 * Holds a list of integer user ids and exposes it as a single attribute with id 0, named "Users",
 * of type INT32. encode and decode pass the live list to the visitor, and reset replaces it with a
 * new empty list. Cloning is refused.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class UserListResponse implements Attributes2 {
  private ArrayList<Integer> userIds;
  public static final AttributeDefinition ATTRIBUTE_DEFINITIONS[] = {
    new AttributeDefinition(0,0,"Users",false,new Integer(0),
            Schema.Datatype.INT32),
  };

  private final void init() {
    userIds = new ArrayList<Integer>();
  }

  public UserListResponse() {
    init();
  }

  public Object clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }

  public void reset() {
    init();
  }

  public AttributeDefinition getAttributeInfo(int id) {
    switch(id) {
      case 0: return ATTRIBUTE_DEFINITIONS[0];
      default: return null;
    }
  }

  public int encode(Encoder encoder) {
    encoder.visit(userIds,ATTRIBUTE_DEFINITIONS[0]);
    return 0;
  }

  /**
   * Only attribute id 0 is decoded into the list, and any other id throws
   * IllegalArgumentException.
   */
  public int decode(FieldVisitor decoder, int atributeId) {
    switch(atributeId) {
      case 0: {
        decoder.visit(userIds,ATTRIBUTE_DEFINITIONS[0]);
        return 0;
      }
      default:
        throw new IllegalArgumentException("Invalid attributeid: " 
                        + atributeId);
    }
  }
}
