/*
 * Carries a user name and a domain name as string attributes 0 and 1 for the Attributes2 encode
 * and decode visitors. Both start as empty strings, and reset restores that.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

public final class UserAuthInfo implements Attributes2 {

    /**
     * Only the user name definition supplies a default value and the STRING datatype; the domain
     * name uses the shorter constructor.
     */
    public static final AttributeDefinition[] ATTRIBUTE_DEFINITIONS = new AttributeDefinition[]{
        new AttributeDefinition(0, 4, "userName", false, new String(), Schema.Datatype.STRING),
        new AttributeDefinition(1, 4, "domainName", false)
    };

    @Override
    public AttributeDefinition getAttributeInfo(int id) {
        switch (id) {
            case 0:
                return ATTRIBUTE_DEFINITIONS[0];
            case 1:
                return ATTRIBUTE_DEFINITIONS[1];
            default:
                return null;
        }
    }
    
    private String userName;
    private String domainName;

    public UserAuthInfo() {
        init();
    }

    /**
     * Copying is refused for every instance.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public final void reset() {
        init();
    }

    public final int decode(FieldVisitor visitor, int attributeId) {
        switch(attributeId) {
            case 0:
                // The value returned by the visitor replaces the field, since a String cannot be
                // filled in place.
                userName = visitor.visit(userName, ATTRIBUTE_DEFINITIONS[0]);
                break;
            case 1:
                domainName = visitor.visit(domainName, ATTRIBUTE_DEFINITIONS[1]);
                break;
            default:
                throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
        }
        return 0;
    }

    public final void setUserName(String name) {
        this.userName = name;
    }

    public final void setDomainName(String name) {
        this.domainName = name;
    }

    /**
     * Both fields are always encoded, user name first, even when empty.
     */
    public final int encode(Encoder encoder) {
        encoder.visit(userName, ATTRIBUTE_DEFINITIONS[0]);
        encoder.visit(domainName, ATTRIBUTE_DEFINITIONS[1]);
        return 0;
    }
    
    private final void init() {
        userName = "";
        domainName = "";
    }
}
