/*
 * Encodes a single value into a ChunkedByteOutput according to one AttributeDefinition. The
 * constructor keeps the output buffer and the definition, and copies three settings from the
 * definition. computeSize then picks a branch by the runtime type of the value. Each branch asks
 * ElementSizes for the encoded size under that definition and passes the value, offset 0, that
 * size and the copied settings to the matching BerEncoderUtil method. It returns that method's
 * byte count.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Datetime;

import java.io.IOException;

final class BerEncoder implements ObjectSizer {
    /**
     * The values of getLength, isRepeated and getHandler are read once here and stay fixed for
     * this encoder's lifetime. The definition is also kept for the per-type size lookups.
     */
    public BerEncoder(ChunkedByteOutput output, AttributeDefinition attr) {
        outputBuffer = output;
        elementType = attr.getLength();
        signed = attr.isRepeated();
        zone = attr.getHandler();
        definition = attr;
    }
    
    // Encodes the element into the output buffer and returns the number of
    // bytes encoded; unsupported element types yield 0.
    public int computeSize(Object element) {
        // A null value has no runtime type to dispatch on, so it is rejected before any bytes are
        // written.
        if (element == null) {
            throw new IllegalArgumentException(
                    "Null universal element");
        }
        int bytesEncoded = 0;
        try {
            if (element instanceof Boolean) {
                boolean value = (((Boolean) element).booleanValue());
                bytesEncoded = BerEncoderUtil.encodeBoolean(
                        outputBuffer, value, 0,
                        ElementSizes.sizeOfBoolean(value, definition),
                        elementType);
            } else if (element instanceof Short) {
                short value = (((Short) element).shortValue());
                // Only the integral branches (short, byte, int, long) pass the signed flag. The
                // boolean, floating-point, string, byte-array and complex branches do not use it.
                bytesEncoded = BerEncoderUtil.encodeShort(
                        outputBuffer, value, 0,
                        ElementSizes.sizeOfShort(value, definition),
                        elementType, signed);
            } else if (element instanceof byte []) {
                byte [] value = (byte [])element;
                bytesEncoded = BerEncoderUtil.encodeByteArray(
                        outputBuffer, value, 0,
                        ElementSizes.sizeOfBytes(value, definition),
                        elementType);
            } else if (element instanceof Byte) {
                byte value = (((Byte) element).byteValue());
                bytesEncoded = BerEncoderUtil.encodeByte(
                        outputBuffer, value, 0,
                        ElementSizes.sizeOfByte(value, definition),
                        elementType, signed);
            } else if (element instanceof Integer) {
                int value = (((Integer) element).intValue());
                bytesEncoded = BerEncoderUtil.encodeInt(
                        outputBuffer, value, 0,
                        ElementSizes.sizeOfInt(value, definition),
                        elementType, signed);
            } else if (element instanceof Long) {
                long value = (((Long) element).longValue());
                bytesEncoded = BerEncoderUtil.encodeLong(
                        outputBuffer, value, 0,
                        ElementSizes.sizeOfLong(value, definition),
                        elementType, signed);
            } else if (element instanceof Float) {
                float value = (((Float) element).floatValue());
                bytesEncoded = BerEncoderUtil.encodeFloat(
                        outputBuffer, value, 0,
                        ElementSizes.sizeOfFloat(value, definition),
                        elementType);
            } else if (element instanceof Double) {
                double value = (((Double) element).doubleValue());
                bytesEncoded = BerEncoderUtil.encodeDouble(
                        outputBuffer, value, 0,
                        ElementSizes.sizeOfDouble(value, definition),
                        elementType);
            } else if (element instanceof String) {
                String value = (String)element;
                bytesEncoded = BerEncoderUtil.encodeString(
                        outputBuffer, value, 0,
                        ElementSizes.sizeOfString(value, definition),
                        elementType);
            } else if (element instanceof Attributes2) {
                Attributes2 value = (Attributes2)element;
                bytesEncoded = BerEncoderUtil.encodeSequence(
                        outputBuffer, value, 0,
                        ElementSizes.sizeOfComplex(value, definition),
                        elementType);
            } else if (element instanceof Choice) {
                Choice value = (Choice)element;
                bytesEncoded = BerEncoderUtil.encodeChoice(
                        outputBuffer, value, 0,
                        ElementSizes.sizeOfComplex(value, definition),
                        elementType);
            } else if (element instanceof Datetime) {
                Datetime value = (Datetime)element;
                // sizeOfDatetime returns an array, and only its first element is used as the size.
                // This is the only branch that passes the zone handler.
                bytesEncoded = BerEncoderUtil.encodeDatetime(
                        outputBuffer, value, 0,
                        ElementSizes.sizeOfDatetime(value, definition)[0],
                        elementType, zone);
            }
        } catch (IOException e) {
            // Wraps the checked exception, keeping it as the cause, so computeSize declares no
            // checked exception.
            throw new RuntimeException("IOException in encode", e);
        }
        return bytesEncoded;
    }
    
    /**
     * These fields are assigned only in the constructor, so one encoder serves one definition and
     * one output buffer.
     */
    private ChunkedByteOutput outputBuffer;
    private int elementType;
    private boolean signed;
    private Timestamp zone;
    private AttributeDefinition definition;
}
