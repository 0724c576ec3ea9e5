/*
 * Holds a registration reply as two attributes: 0 is the SubscriptionFailureInfo result and 1 is
 * the subscription handle. decode handles one attribute id per call and rejects any other id,
 * encode visits both in id order, and init, which reset also runs, puts back a fresh result and a
 * zero handle. Cloning is refused.
 */
package com.zentaro.blpapi.impl;

public class RegisterServiceResponse implements Attributes2 {

    public final AttributeDefinition getAttributeInfo(int attributeId) {
        switch (attributeId) {
        case 0:
            return definitions[0];
        case 1:
            return definitions[1];
        default:
            return null;
        }
    }

    public RegisterServiceResponse() {
        init();
    }


    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }


    public final void reset() {
        init();
    }


    public final int decode(FieldVisitor decoder, int attributeid) {
        switch (attributeid) {
        case 0:
            // The result object built by init is passed to the visitor; unlike case 1, nothing is
            // assigned back.
            decoder.visit(result, definitions[0]);
            break;
        case 1:
            subscriptionHandle = decoder.visit(subscriptionHandle, definitions[1]);
            break;

        default:
            throw new IllegalArgumentException(
                    "Invalid attributeid: " + attributeid);
        }
        return 0;
    }


    public final int encode(Encoder encoder) {
        encoder.visit(result, definitions[0]);
        encoder.visit(subscriptionHandle, definitions[1]);
        return 0;
    }

    private SubscriptionFailureInfo result;
    private long subscriptionHandle;

    public final SubscriptionFailureInfo getResult() {
        return result;
    }


    public final void setSubscriptionHandle(long subscriptionHandle) {
        this.subscriptionHandle = subscriptionHandle;
    }

    public final void init() {
        subscriptionHandle = 0;
        result = new SubscriptionFailureInfo();
    }

    /**
     * Attribute ids match the array positions used by getAttributeInfo, decode and encode.
     */
    public static final AttributeDefinition[] definitions = new AttributeDefinition[] {
        new AttributeDefinition(0, 0, "resultCode", false),
        new AttributeDefinition(1, 1,  "subscriptionHandle", false)
      };
}
