/*
 * Compression kinds with the byte code each one carries.
 */
package com.zentaro.blpapi.impl;

public enum CompressionType {
    UNKNOWN(-1),
    NONE(0),
    ZLIB(1),
    LZW(2);
    
    private CompressionType(int code) {
        this.code = (byte)code;
    }

    public byte getCode() {
        return this.code;
    }

    /**
     * Maps by array position, so 0, 1 and 2 give NONE, ZLIB and LZW; any other value, including
     * -1, gives UNKNOWN.
     */
    public static CompressionType fromCode(int code) {
        CompressionType[] types = new CompressionType[] {
            NONE, ZLIB, LZW
        };
        if (code >= 0 && code < types.length)
            return types[code];
        
        return UNKNOWN;
    }

    private byte code;
}
