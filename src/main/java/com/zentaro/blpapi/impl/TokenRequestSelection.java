/*
 * A choice with one alternative: select(0) or selectGenerateTokenRequest installs a new
 * TokenRequest and sets selectionId to 0, and encode, decode and getGenerateTokenRequest act only
 * while that selection holds. Before any selection, or after reset, selectionId is -1, so encode
 * and decode return -1 without touching the encoder or visitor, and the getter returns null. A
 * decoder therefore has to call select(0) first, which gives decode an empty TokenRequest to fill.
 */
package com.zentaro.blpapi.impl;

/**
 * The token generation request: a choice with a single alternative, id 0, the generate token
 * request. selectionId -1 means nothing is selected.
 */
public class TokenRequestSelection implements Choice {
    private TokenRequest generateTokenRequest;
    private int selectionId;

    public static final AttributeDefinition[] SELECTION_INFO = {new AttributeDefinition(0x0, 0x0, "generateTokenRequest")};

    public TokenRequestSelection() {
        init();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public void reset() {
        init();
    }

    public AttributeDefinition getElementInfo(int selector) {
        switch(selector) {
            case 0x0:
                return SELECTION_INFO[0];
        }

        return null;
    }

    public int getSelectionId() {
        return selectionId;
    }

    /**
     * An unknown selector returns -1 and leaves the state unchanged.
     */
    public int select(int selector) {
        switch(selector) {
            case 0x0:
                this.selectGenerateTokenRequest();
                return 0x0;
        }

        return -1;
    }

    public int encode(com.zentaro.blpapi.impl.Encoder encoder) {
        switch(selectionId) {
            case 0x0:
                encoder.visit(generateTokenRequest, SELECTION_INFO[0]);
                return 0x0;
        }

        // -1 tells the caller nothing is selected and nothing was written.
        return -1;
    }

    public int decode(FieldVisitor visitor) {
        switch(selectionId) {
            case 0x0:
                visitor.visit(generateTokenRequest, SELECTION_INFO[0]);
                return 0x0;
        }

        return -1;
    }

    /**
     * Drops any earlier content and installs a fresh TokenRequest.
     */
    public final void selectGenerateTokenRequest() {
        // reset drops the old request before the new one is stored, so a second selection keeps
        // nothing from the first.
        reset();
        generateTokenRequest = new TokenRequest();
        selectionId = 0x0;
    }

    public TokenRequest getGenerateTokenRequest() {
        if (selectionId == 0x0) {
            return generateTokenRequest;
        }

        return null;
    }

    private void init() {
        selectionId = -1;
        generateTokenRequest = null;
    }
}
