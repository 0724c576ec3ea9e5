/*
 * Holds a user id and a property name as string attributes 0 and 1, read and written through
 * visitor objects.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

final public class UserPropertyElement implements Attributes2 {

    private String userId;
    private String propertyName;

    public static final AttributeDefinition attributeDefs[] = {
        new AttributeDefinition(0, 4, "userId", false, new String(), Schema.Datatype.STRING),
        new AttributeDefinition(1, 4, "propertyName", false)
    };

    /**
     * Unknown ids return null so a sequence decoder can skip them, while decode throws
     * IllegalArgumentException for the same ids.
     */
    public AttributeDefinition getAttributeInfo(int id) {
        switch (id) {
            case 0:
                return attributeDefs[0];

            case 1:
                return attributeDefs[1];

            default:
                return null;
        }
    }

    public UserPropertyElement() { init(); }

    /**
     * Cloning is refused on every call.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public final void reset() { init(); }

    /**
     * Each visit returns the decoded string, which replaces the field. Always returns 0.
     */
    public final int decode(FieldVisitor reader, int id) {
        switch (id) {
        case 0:
            userId = reader.visit(userId, attributeDefs[0]); // user id
            break;
        case 1:
            propertyName = reader.visit(propertyName, attributeDefs[1]); // property name
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + id);
        }
        return 0;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    /**
     * Both fields are always written, in id order, even when empty.
     */
    public final int encode(Encoder writer) {
        writer.visit(userId, attributeDefs[0]); // user id
        writer.visit(propertyName, attributeDefs[1]); // property name
        return 0;
    }

    /**
     * Both fields start as empty strings, so encode visits null only if a setter has stored one.
     */
    private final void init() {
        userId = (String)""; // user id
        propertyName = (String)""; // property name
    }
}
