package com.zentaro.blpapi.impl;

/**
 * ResultCodeAttributes class provides the interface for the
 * encoding/decoding of the result code attribute.
 */
public class ResultCodeAttributes implements Attributes2 {

    /**
     * Package-visible, and reset swaps in a new object, so a reference taken from getContent
     * before a reset no longer reflects later decodes.
     */
    SubscriptionFailureInfo content;

    /**
     * Id 0 is the only attribute, and getAttributeInfo, decode and encode all index this single
     * entry.
     */
    public final static AttributeDefinition[] ATTRIBUTE_DEFINITIONS = new AttributeDefinition[] {
        new AttributeDefinition(0, 0, "ResultCode")
    };

    /**
     * Create a <code>ResultCodeAttributes</code> with default values
     */
    public ResultCodeAttributes() {
        init();
    }

    /**
     * Reset this <code>ResultCodeAttributes</code> to its default value.
     */
    @Override
    public void reset() {
        init();
    }

    private void init() {
        content = new SubscriptionFailureInfo();
    }

    /**
     * Gets the <code>SubscriptionFailureInfo</code> that is populated on decode, and used on encode.
     * @return the Subscription failure information
     */
    public SubscriptionFailureInfo getContent() {
        return content;
    }

    /**
     * Cloning is not supported.
     * @return never returns
     * @throws CloneNotSupportedException always
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Get the information about the attribute with the specified
     * <code>attributeid</code>, or <code>null</code> if there is no such
     * attribute.
     * @param attributeId the attribute id
     * @return the attribute information
     */
    @Override
    public AttributeDefinition getAttributeInfo(int attributeId) {

        switch (attributeId) {
        case 0: return ATTRIBUTE_DEFINITIONS[0];
        }

        // Unknown ids give null here, while decode throws IllegalArgumentException for the same
        // ids.
        return null;
    }

   /**
     * Decodes the attribute corresponding to the specified
     * <code>attributeid</code> into this schema unit from the specified
     * <code>streamIn</code>, and returns 0. If there is no
     * attribute corresponding to the specified <code>attributeid</code> then
     * throws <code>IllegalArgumentException</code>.
     */
    @Override
    public int decode(FieldVisitor streamIn, int attributeId)
    {
        switch (attributeId) {
        case 0:
            // The reader gets the current content object rather than a new one, so call reset
            // first to decode into a fresh one.
            streamIn.visit(content, ATTRIBUTE_DEFINITIONS[0]);
            return 0;
        }
        throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
    }

    /**
     * Encodes this <code>ResultCodeAttributes</code> object into the specified
     * <code>streamOut</code> and returns zero.
     */
    @Override
    public int encode(Encoder streamOut) {
        // The single attribute is always written, whatever state content is in, and the result is
        // always 0.
        streamOut.visit(content, ATTRIBUTE_DEFINITIONS[0]);
        return 0;
    }
}
