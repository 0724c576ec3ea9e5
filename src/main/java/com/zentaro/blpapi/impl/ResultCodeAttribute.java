/*
 * Exposes a single SubscriptionFailureInfo as attribute 0 to the Attributes2 encode and decode
 * visitors; getResultCode returns the held instance.
 */
package com.zentaro.blpapi.impl;

public class ResultCodeAttribute implements Attributes2 {

    SubscriptionFailureInfo resultCode;

    public final static  AttributeDefinition[] ATTRIBUTE_DEFINITIONS = new AttributeDefinition[]{
        new AttributeDefinition(0, 0, "ResultCode")
    };

    public ResultCodeAttribute() {
        init();
    }

    public void reset() {
        init();
    }

    private void init() {
        // reset swaps in a new instance, so references obtained earlier from getResultCode no
        // longer reflect this attribute.
        resultCode = new SubscriptionFailureInfo();
    }
    
    public SubscriptionFailureInfo getResultCode() {
        return resultCode;
    }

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
        encoder.visit(resultCode, ATTRIBUTE_DEFINITIONS[0]);
        return 0;
    }

    @Override
    public int decode(FieldVisitor visitor, int attributeId) {
        switch (attributeId) {
            case 0:
                // The held instance itself is passed to the visitor and nothing is assigned back,
                // unlike the string fields in UserAuthInfo.
                visitor.visit(resultCode, ATTRIBUTE_DEFINITIONS[0]);
                break;
            default:
                throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
        }
        return 0;
    }

}
