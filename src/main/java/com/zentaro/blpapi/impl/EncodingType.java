/*
 * Wire encoding kinds, each with a one-byte code, and fromValue maps a code back to its constant.
 */
package com.zentaro.blpapi.impl;

public enum EncodingType {
    UNKNOWN(-1),
    STRUCT(0),
    XML(1),
    BER(2),
    API_SELF_DESCRIBING(3),
    MULTIPART(4);
    private byte value;

    private EncodingType(int value) {
        this.value = (byte)value;
    }

    public byte getValue() {
        return this.value;
    }

    /**
     * Codes 0 to 4 index the array in declaration order, and anything else, including -1, yields
     * UNKNOWN.
     */
    public static EncodingType fromValue(int val) {
        EncodingType[] values = {
            STRUCT,
            XML,
            BER,
            API_SELF_DESCRIBING,
            MULTIPART
        };

        if (val >= 0 && val < values.length) {
            return values[val];
        } else {
            return UNKNOWN;
        }
    }
}
