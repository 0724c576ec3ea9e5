/*
 * Holds five authorization attributes: error code, token type, token bytes, expiry interval and
 * authorization type. A field visitor or encoder reads and writes them by numeric attribute ID.
 * decode handles one attribute per call, chosen by ID: it passes the current value and its
 * definition to the visitor and stores whatever the visitor returns. encode writes all five
 * attributes in ID order 0 to 4. Construction and reset both go through init, so a reset object
 * matches a fresh one.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

public class AuthorizationAttributes implements Attributes2
{   
    public AuthorizationAttributes() {
        init();
    }

    /**
     * Cloning is refused on every call, so a copy must be made by building a new object and
     * decoding into it.
     */
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public final void reset() {
        init();
    }

    
    /**
     * Unknown IDs throw here, whereas getAttributeInfo(int) returns null for them.
     */
    public final int decode(FieldVisitor visitor, int attributeId) {
        switch (attributeId) {
        case ERROR_CODE_ID :
            errorCode = visitor.visit(errorCode, ATTRIBUTE_DEFINITIONS[ERROR_CODE_ID]);
            break;
        case TOKEN_TYPE_ID:
            authorizationTokenType = visitor.visit(authorizationTokenType,
                                                        ATTRIBUTE_DEFINITIONS[TOKEN_TYPE_ID]);
            break;
        case TOKEN_ID:
            authorizationToken = visitor.visit(authorizationToken,
                                               ATTRIBUTE_DEFINITIONS[TOKEN_ID]);
            break;
        case EXPIRY_INTERVAL_ID:
            authorizationExpiryInterval = visitor.visit(authorizationExpiryInterval,
                                                             ATTRIBUTE_DEFINITIONS[EXPIRY_INTERVAL_ID]);
            break;
        case AUTH_TYPE_ID:
            authorizationType = visitor.visit(authorizationType,
                                                        ATTRIBUTE_DEFINITIONS[AUTH_TYPE_ID]);
            break;    
        default: throw new IllegalArgumentException("Invalid attributeid: " + attributeId);
        }
        // Every recognised ID returns 0; an unknown ID never gets here because the default case
        // throws.
        return 0;
    }

    
    /**
     * All five fields are written in the fixed order of their IDs, whether or not they were ever
     * decoded, so the token and authorizationType may be passed as null.
     */
    public final int encode(Encoder encoder) {
        encoder.visit(errorCode, ATTRIBUTE_DEFINITIONS[ERROR_CODE_ID]);
        encoder.visit(authorizationTokenType, ATTRIBUTE_DEFINITIONS[TOKEN_TYPE_ID]);
        encoder.visit(authorizationToken, ATTRIBUTE_DEFINITIONS[TOKEN_ID]);
        encoder.visit(authorizationExpiryInterval, ATTRIBUTE_DEFINITIONS[EXPIRY_INTERVAL_ID]);
        encoder.visit(authorizationType, ATTRIBUTE_DEFINITIONS[AUTH_TYPE_ID]);
        return 0;
    }

    /**
     * Each case returns the array entry at the same index as the ID, so the result for IDs 0 to 4
     * equals ATTRIBUTE_DEFINITIONS[attributeId], and any other ID gives null.
     */
    public AttributeDefinition getAttributeInfo(int attributeId) {
        switch (attributeId) {
        case ERROR_CODE_ID:
            return ATTRIBUTE_DEFINITIONS[ERROR_CODE_ID];
        case TOKEN_TYPE_ID:
            return ATTRIBUTE_DEFINITIONS[TOKEN_TYPE_ID];
        case TOKEN_ID:
            return ATTRIBUTE_DEFINITIONS[TOKEN_ID];
        case EXPIRY_INTERVAL_ID:
            return ATTRIBUTE_DEFINITIONS[EXPIRY_INTERVAL_ID];
        case AUTH_TYPE_ID:
            return ATTRIBUTE_DEFINITIONS[AUTH_TYPE_ID];
        default:
            return null;
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getAuthorizationTokenType() {
        return authorizationTokenType;
    }

    /**
     * Returns the field's own array reference, not a copy, so a caller that changes it changes
     * this object's token.
     */
    public byte[] getAuthorizationToken() {
        return authorizationToken;
    }
    
    // PRIVATE INTERFACE
   private final void init() {
        // Numeric fields go back to 0 and the two reference fields go back to null;
        // authorizationType is an Integer so it can hold null here.
        errorCode = 0; 
        authorizationTokenType = 0;
        authorizationToken = null;
        authorizationExpiryInterval = 0;
        authorizationType = null;
    }

    private int                 errorCode;
    private int                 authorizationTokenType;
    private byte[]              authorizationToken;
    private int                 authorizationExpiryInterval;
    private Integer             authorizationType;

    /**
     * These IDs double as indexes into ATTRIBUTE_DEFINITIONS, so each value must equal the
     * position of its entry in that array.
     */
    public static final int      ERROR_CODE_ID = 0;
    public static final int      TOKEN_TYPE_ID = 1;
    public static final int      TOKEN_ID = 2;
    public static final int      EXPIRY_INTERVAL_ID = 3;
    public static final int      AUTH_TYPE_ID = 4;
   
    /**
     * Entries must stay in ID order because decode, encode and getAttributeInfo all index this
     * array by ID; only the token entry adds an empty byte array and the CHAR datatype to its
     * definition.
     */
    public final static AttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
        new AttributeDefinition(ERROR_CODE_ID, 1,
                                "errorCode", false),
        new AttributeDefinition(TOKEN_TYPE_ID, 1,
                                "authorizationTokenType", false),
        new AttributeDefinition(TOKEN_ID, 2,
                                "authorizationToken", false, new byte[0],
                                Schema.Datatype.CHAR),
        new AttributeDefinition(EXPIRY_INTERVAL_ID, 1,
                                "authorizationExpiryInterval", false),
        new AttributeDefinition(AUTH_TYPE_ID, 1,
                                "authorizationType", false)
    };
}
