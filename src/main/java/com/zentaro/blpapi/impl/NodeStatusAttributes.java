/*
 * Holds a single boolean attribute, which is false after construction or reset. encode always
 * writes it as attribute 0 through the visitor, and decode accepts only index 0.
 */
package com.zentaro.blpapi.impl;

@SuppressWarnings("unchecked")
public class NodeStatusAttributes implements Attributes2 {
    private boolean nodeStatus;
    
    public static final AttributeDefinition[] attributeDefinitions = {
        new AttributeDefinition(0, 4, "nodeStatus", false)
    };
    
    public AttributeDefinition getAttributeInfo(int id)
    {
        switch (id) {
          case 0: return attributeDefinitions[0];
        }
        return null;
    }

    public NodeStatusAttributes() {
        init();

    }

    @Override
    public Object clone() throws java.lang.CloneNotSupportedException {
        throw new java.lang.CloneNotSupportedException();
    }

    final public void reset() {
        init();
    }

    /**
     * Index 0 always returns 0. Any other index throws IllegalArgumentException instead of
     * returning an error status.
     */
    final public int  decode(FieldVisitor reader, int index) {
        switch (index) {
          case 0:
            reader.<Boolean>visit(nodeStatus,attributeDefinitions[index]);
            break;
          default:
            throw new IllegalArgumentException("Invalid attributeid: " + index);
        }

        return 0;
    }

    final public void  setNodeStatus(boolean nodeStatus_) {
        nodeStatus = nodeStatus_;
    }

    /**
     * Writes the field whether or not it was ever set, so a fresh instance encodes false.
     */
    final public int  encode(Encoder writer)
    {
        writer.<Boolean>visit(nodeStatus,attributeDefinitions[0]);
        return 0;
    }

    final private void  init() {
        nodeStatus = false;
    }
}
