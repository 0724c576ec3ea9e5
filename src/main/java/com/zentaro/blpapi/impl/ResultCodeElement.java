/*
 * Attribute holder with one attribute, id 0 named "resultCode", whose value is a
 * SubscriptionFailureInfo; encode and decode both hand that object to the visitor with its
 * definition.
 */
package com.zentaro.blpapi.impl;

public class ResultCodeElement implements Attributes2 {

    /**
     * Replaces the content with a new object, so references obtained earlier from getContent no
     * longer reflect this element.
     */
    public void reset() {
        init();
    }

    private void init()
    {
        this.content = new SubscriptionFailureInfo();
    }

    public SubscriptionFailureInfo getContent() {
        return this.content;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Unknown ids give null here, whereas decode throws IllegalArgumentException for them.
     */
    public AttributeDefinition getAttributeInfo(int id) {
        switch(id) {
            case 0:
                return ATTRIBUTES[0];
            default:
                return null;
        }
    }

    public int encode(Encoder reader) {
        reader.visit(this.content, ATTRIBUTES[0]);
        return 0;
    }

    public int decode(FieldVisitor writer, int id) {
        switch (id) {
        case 0:
            writer.visit(this.content, ATTRIBUTES[0]);
            return 0;
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + id);
        }
    }

    public ResultCodeElement() {
        init();
    }

    private SubscriptionFailureInfo content;

    public static final AttributeDefinition[] ATTRIBUTES = {
            new AttributeDefinition(0, 0, "resultCode"),
    };
}
