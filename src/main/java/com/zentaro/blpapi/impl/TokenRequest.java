/*
 * Holds an IP address string and two optional choice parts, user info and app info. They are
 * exposed by attribute id 0 to 2 so that visitor objects can decode and encode them generically.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

public final class TokenRequest implements Attributes2 {

    private String ipAddress;
    private SessionInfoChoice userInfo;
    private AuthenticationChoice appInfo;

    public static final AttributeDefinition attributeDefs[] = {
        new AttributeDefinition(0, 4, "ipAddress", false, new String(), Schema.Datatype.STRING),
        new AttributeDefinition(1, 0, "userInfo", false),
        new AttributeDefinition(2, 0, "appInfo", false)
    };

    /**
     * Ids outside 0 to 2 return null, which lets a sequence decoder skip unknown attributes, while
     * decode itself throws for such ids.
     */
    public AttributeDefinition getAttributeInfo(int id) {
        switch (id) {
            case 0:
                return attributeDefs[0];

            case 1:
                return attributeDefs[1];

            case 2:
                return attributeDefs[2];

            default:
                return null;
        }
    }

    public TokenRequest() { init(); }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public final void reset() { init(); }

    /**
     * Each choice is replaced with a fresh instance before the visitor fills it, so decoding never
     * merges into a previous value; the string visit returns the new value to store. Always
     * returns 0.
     */
    public final int decode(FieldVisitor reader, int id) {
        switch (id) {
        case 0:
            ipAddress = reader.visit(ipAddress, attributeDefs[0]); // IP address
            break;
        case 1:
            userInfo = new SessionInfoChoice();
            reader.visit(userInfo, attributeDefs[1]); // user info
            break;
        case 2:
            appInfo = new AuthenticationChoice();
            reader.visit(appInfo, attributeDefs[2]); // app info
            break;
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + id);
        }
        return 0;
    }

    public final void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public final void setUserInfo(SessionInfoChoice userInfo) {
        this.userInfo = userInfo;
    }

    public final void setAppInfo(AuthenticationChoice appInfo) {
        this.appInfo = appInfo;
    }

    /**
     * ipAddress is always written, even when empty, and the choices only when set, so a freshly
     * reset request encodes just the address.
     */
    public final int encode(Encoder writer) {
        writer.visit(ipAddress, attributeDefs[0]); // IP address

            if (userInfo != null)
        writer.visit(userInfo, attributeDefs[1]);
            if (appInfo != null)
        writer.visit(appInfo, attributeDefs[2]);

        return 0;
    }

    /**
     * Defaults shared by the constructor and reset: an empty address and no choices.
     */
    private final void init() {
        ipAddress = (String)""; // IP address
        userInfo = (SessionInfoChoice)null;
        appInfo = (AuthenticationChoice)null;
    }
}
