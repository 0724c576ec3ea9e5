/*
 * Carries the status of one subscription request and exchanges it through the Attributes2
 * callbacks, with attribute ids 0 to 4 indexing the definitions array. decode fills one attribute
 * per call and encode writes all five in id order. init restores the defaults and is run by both
 * the constructor and reset.
 */
package com.zentaro.blpapi.impl;

public class SubscriptionStatus implements Attributes2 {
    private long topicId;
    private SubscriptionFailureInfo errorInfo;
    private int requestIndex;
    private Integer lastTickSequence;
    private boolean activated;
    
    /**
     * Id 1 is named resultCode but carries the nested errorInfo object.
     */
    public static final AttributeDefinition []definitions = {
        new AttributeDefinition(0, 1, "requestIndex"),
        new AttributeDefinition(1, 0, "resultCode"),
        new AttributeDefinition(2, 1, "topicId"),
        new AttributeDefinition(3, 4, "Activated"),
        new AttributeDefinition(4, 1, "lastTickSequence")
    };
    
    public SubscriptionStatus() {
        init();
    }
    
    public void reset() {
        init();
    }
    
    /**
     * A new SubscriptionFailureInfo is built each time, so reset drops any previously decoded
     * error details. lastTickSequence starts null.
     */
    private void init() {
        topicId = 0;
        errorInfo = new SubscriptionFailureInfo();
        requestIndex = 0;
        lastTickSequence = null;
        activated = false;
    }
    
    public long getTopicId() {
        return topicId;
    }
    
    public SubscriptionFailureInfo getErrorInfo() {
        return errorInfo;
    }
    
    public int getRequestIndex() {
        return requestIndex;
    }
    
    public boolean isActivated() {
        return activated;
    }
    
    public Integer getLastTickSequence() {
        return lastTickSequence;
    }

    
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Returns null for ids outside 0 to 4.
     */
    public AttributeDefinition getAttributeInfo(int attrid) {
        switch (attrid) {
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
        }
        return null;
    }

    public int encode(Encoder encoder) {
        encoder.visit(requestIndex, definitions[0]);
        encoder.visit(errorInfo, definitions[1]);
        encoder.visit(topicId, definitions[2]);
        encoder.visit(activated, definitions[3]);
        encoder.visit(lastTickSequence, definitions[4]);
        return 0;
    }

    /**
     * Any id outside 0 to 4 throws IllegalArgumentException; otherwise the result is always 0.
     */
    public int decode(FieldVisitor fieldVisitor, int attrid) {
        switch(attrid) {
            case 0: {
                requestIndex = fieldVisitor.visit(requestIndex, definitions[0]);
                break;
            }
            case 1: {                
                // The nested object decodes its own attributes in place, so the visitor's return
                // value is not used.
                fieldVisitor.visit(errorInfo, definitions[1]);
                break;
            }
            case 2: {
                topicId = fieldVisitor.visit(topicId, definitions[2]);
                break;
            }
            case 3: {
                activated = fieldVisitor.visit(activated, definitions[3]);
                break;
            }
            case 4: {
                lastTickSequence = fieldVisitor.visit(lastTickSequence, definitions[4]);
                break;
            }
            default: {
                throw new IllegalArgumentException(
                        "Invalid attributeid: " + String.valueOf(attrid));
            }
        }
        return 0;
    }
}
