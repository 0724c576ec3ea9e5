/*
 * Defines a closed set of error codes, each pairing an integer with its name, and converts between
 * them. The constructor is private, so the constants are the only instances. fromInt maps 0 to 13
 * back to them and any other integer to UNKNOWN_ERROR, while toInt and toString expose the two
 * parts.
 */
package com.zentaro.blpapi.impl;

public class ErrorCode {

    private int code;
    private String description;

    private ErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public final static ErrorCode SUCCESS = new ErrorCode(0, "SUCCESS");

    public final static ErrorCode SERVICE_NOT_AVAILABLE =
        new ErrorCode(1, "SERVICE_NOT_AVAILABLE");

    public final static ErrorCode INVALID_SECURITY_KEY =
        new ErrorCode(2, "INVALID_SECURITY_KEY");

    public final static ErrorCode INVALID_TOPIC_STRING =
        new ErrorCode(3, "INVALID_TOPIC_STRING");

    public final static ErrorCode INVALID_OVERRIDES =
        new ErrorCode(4, "INVALID_OVERRIDES");

    public final static ErrorCode INVALID_UTS =
        new ErrorCode(5, "INVALID_UTS");

    public final static ErrorCode RT_LIMITS_REACHED =
        new ErrorCode(6, "RT_LIMITS_REACHED");

    public final static ErrorCode NOT_AUTHORIZED =
        new ErrorCode(7, "NOT_AUTHORIZED");

    public final static ErrorCode SERVICE_TIMEDOUT =
        new ErrorCode(8, "SERVICE_TIMEDOUT");

    public final static ErrorCode INVALID_SUBSCRIPTION =
        new ErrorCode(9, "INVALID_SUBSCRIPTION");

    public final static ErrorCode DELAYED_USER =
        new ErrorCode(10, "DELAYED_USER");

    public final static ErrorCode INTERNAL_ERROR =
        new ErrorCode(11, "INTERNAL_ERROR");

    public final static ErrorCode NOT_REALTIME_SECURITY =
        new ErrorCode(12, "NOT_REALTIME_SECURITY");

    public final static ErrorCode INVALID_REALTIME_FIELD =
        new ErrorCode(13, "INVALID_REALTIME_FIELD");

    /**
     * Integer.MIN_VALUE keeps it apart from the numbered codes. fromInt returns this constant for
     * any unmatched value, so for example fromInt(42).toInt() gives Integer.MIN_VALUE, not 42.
     */
    public final static ErrorCode UNKNOWN_ERROR =
        new ErrorCode(Integer.MIN_VALUE, "UNKNOWN_ERROR");

    @Override
    public String toString() {
        return this.description;
    }

    /**
     * Equality needs both number and name to match; since each constant is its only instance, this
     * agrees with identity for the constants.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ErrorCode))
            return false;

        ErrorCode oCode = (ErrorCode) o;

        // description is never null here, because every instance is built from a string literal.
        return this.code == oCode.code && this.description.equals(oCode.description);
    }

    public int toInt() {
        return this.code;
    }

    /**
     * Keep this switch in step with the constants; a code added above but not here maps to
     * UNKNOWN_ERROR.
     */
    public static ErrorCode fromInt(int errorCode) {
        switch(errorCode)
        {
            case 0:
                return SUCCESS;
            case 1:
                return SERVICE_NOT_AVAILABLE;
            case 2:
                return INVALID_SECURITY_KEY;
            case 3:
                return INVALID_TOPIC_STRING;
            case 4:
                return INVALID_OVERRIDES;
            case 5:
                return INVALID_UTS;
            case 6:
                return RT_LIMITS_REACHED;
            case 7:
                return NOT_AUTHORIZED;
            case 8:
                return SERVICE_TIMEDOUT;
            case 9:
                return INVALID_SUBSCRIPTION;
            case 10:
                return DELAYED_USER;
            case 11:
                return INTERNAL_ERROR;
            case 12:
                return NOT_REALTIME_SECURITY;
            case 13:
                return INVALID_REALTIME_FIELD;
            default:
                return ErrorCode.UNKNOWN_ERROR;
        }
    }
}
