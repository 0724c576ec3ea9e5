package com.zentaro.blpapi.impl;

/**
 * The status a V3 publisher gives each topic of a subscription, unsubscription or
 * resubscription response: a response code, sent as its number, and an optional description.
 */
public class ResponseStatus implements Attributes2 {

    /**
     * Each definition's first argument is its attribute id and equals its index here, which
     * getAttributeInfo, encode and decode rely on.
     */
    public static final AttributeDefinition ATTRIBUTE_DEFINITIONS[] = {
        new AttributeDefinition(0, 1, "code"),
        new AttributeDefinition(1, 4, "description")
    };

    private ResponseCode code;
    private String description;

    public ResponseStatus() {
        init();
    }

    public void reset() {
        init();
    }

    /**
     * No description until one is set, so none is sent.
     */
    private void init() {
        code = ResponseCode.SUCCESS;
        description = null;
    }

    public void setCode(ResponseCode code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public AttributeDefinition getAttributeInfo(int attributeId) {
        switch (attributeId) {
            case 0: return ATTRIBUTE_DEFINITIONS[0];
            case 1: return ATTRIBUTE_DEFINITIONS[1];
        }
        // Unknown ids give null here, while decode throws for them.
        return null;
    }

    public int encode(Encoder encoder) {
        // Needs a non-null code; setCode(null) or decoding an unmatched number leaves it null.
        encoder.visit(code.toInt(), ATTRIBUTE_DEFINITIONS[0]);
        encoder.visit(description, ATTRIBUTE_DEFINITIONS[1]);
        return 0;
    }

    /**
     * A number that matches no response code leaves the code null.
     */
    public int decode(FieldVisitor visitor, int attributeId) {
        switch (attributeId) {
            case 0: {
                int value = visitor.visit(0, ATTRIBUTE_DEFINITIONS[0]);
                // Cleared first, so neither the SUCCESS default nor an earlier decoded code
                // survives an unmatched number.
                code = null;
                // The first matching code wins.
                for (ResponseCode c : ResponseCode.values()) {
                    if (c.toInt() == value) {
                        code = c;
                        break;
                    }
                }
                break;
            }
            case 1: description = visitor.visit(description, ATTRIBUTE_DEFINITIONS[1]); break;
            default: throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
        }
        return 0;
    }
}
