/*
 * Holds four short components exposed as major, minor, patch and build. The no-argument
 * constructor sets all four to zero.
 */
package com.zentaro.blpapi.impl;

public final class ShortQuad {
    public ShortQuad() {
        component3 = 0;
        component2 = 0;
        component1 = 0;
        component0 = 0;
    }

    /**
     * Arguments map in order to getMajor, getMinor, getPatch and getBuild, and each passes through
     * ByteCodec.toUnsignedShort before it is stored.
     */
    public ShortQuad(int component0,
                     int component1,
                     int component2,
                     int component3) {
        this.component0 = ByteCodec.toUnsignedShort(component0);
        this.component1 = ByteCodec.toUnsignedShort(component1);
        this.component2 = ByteCodec.toUnsignedShort(component2);
        this.component3 = ByteCodec.toUnsignedShort(component3);
    }

    public short getMajor() {
        return component0;
    }

    public short getMinor() {
        return component1;
    }

    public short getPatch() {
        return component2;
    }

    public short getBuild() {
        return component3;
    }

    private short component0;
    private short component1;
    private short component2;
    private short component3;
}
