/*
 * Wraps a single SubscriptionFailureInfo as the only attribute of an Attributes2 record, so the
 * generic codec can read or write it as a nested element. decode and encode pass the held object
 * to the visitor to fill or write. reset swaps in a fresh, empty object.
 */
package com.zentaro.blpapi.impl;

public class ResultCodeResponse implements Attributes2 {

    SubscriptionFailureInfo resultCode;

    public ResultCodeResponse() {
        init();
    }

    public void reset() {
        init();
    }

    /**
     * A new object is made each time, so a reference taken from getResultCode before reset keeps
     * the old data.
     */
    private void init() {
        resultCode = new SubscriptionFailureInfo();
    }
    
    public SubscriptionFailureInfo getResultCode() {
        return resultCode;
    }

    private static final int AT_RESULTCODE = 0;

    public static final AttributeDefinition[] ATTRIBUTE_DEFS = {

    new AttributeDefinition(AT_RESULTCODE, 0, "ResultCode"),

    };

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public AttributeDefinition getAttributeInfo(int id) {

        switch (id) {

        case AT_RESULTCODE:
            return ATTRIBUTE_DEFS[AT_RESULTCODE];
        default:
            return null;
        }
    }

    public int encode(Encoder coder) {

        coder.visit(resultCode,
            ATTRIBUTE_DEFS[AT_RESULTCODE]);
        return 0;
    }

    public int decode(FieldVisitor visitor, int id)
    {

        switch (id) {

        case AT_RESULTCODE:
            visitor.visit(resultCode,
                ATTRIBUTE_DEFS[AT_RESULTCODE]);
            break;

        default:
            throw new IllegalArgumentException("Invalid attributeid: " + id);
        }
        return 0;
    }
}
