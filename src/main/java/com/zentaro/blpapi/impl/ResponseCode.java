package com.zentaro.blpapi.impl;

/**
 * The code a V3 publisher gives each topic of its subscription responses; it travels as the number
 * toInt returns.
 */
public enum ResponseCode {
    /**
     * Each constant's number is what toInt returns, and so what travels to the client.
     */
    SUCCESS(0),
    FAILURE(1),
    SERVICE_NOT_FOUND(2);

    private final int code;

    private ResponseCode(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}
