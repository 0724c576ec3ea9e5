/*
 * Writes attribute values onto a ChunkedByteOutput by handing each one to the matching
 * BerEncoderUtil routine, together with the fixed flags and the attribute's id and length. Boxed
 * types go to the Nullable routines and primitives to the plain ones, and each visit returns that
 * routine's result unless it writes nothing. Because visit declares no IOException, every write
 * failure is rethrown as a RuntimeException with the IOException as its cause.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Datetime;

import java.io.IOException;
import java.util.ArrayList;

 final class ValueEncoder implements Encoder {
    /**
     * Set once at construction; every visit writes to this same stream.
     */
    private ChunkedByteOutput stream;

    /**
     * Passed unchanged to every BerEncoderUtil call.
     */
    private int flags;

    public ValueEncoder(ChunkedByteOutput stream, int flags) {
        this.stream = stream;
        this.flags = flags;
    }

    public final int visit(Boolean value, AttributeDefinition info) {
        try {
            return BerEncoderUtil.encodeNullableBoolean(
                    stream, value, flags, info.id(), info.getLength());
        }
        catch (IOException e) {
            // Only IOException is translated; a runtime exception from BerEncoderUtil passes
            // through unwrapped.
            throw new RuntimeException("IOException in encode", e);
        }
    }

    /**
     * Byte, Integer and Long values and int and long primitives also pass isRepeated; the other
     * kinds do not.
     */
    public final int visit(Byte value, AttributeDefinition info) {
        try {
            return BerEncoderUtil.encodeNullableByte(
                    stream, value, flags, info.id(),
                    info.getLength(), info.isRepeated());
        }
        catch (IOException e) {
            throw new RuntimeException("IOException in encode", e);
        }
    }

    public final int visit(Integer value, AttributeDefinition info) {
        try {
            return BerEncoderUtil.encodeNullableInt(
                    stream, value, flags, info.id(),
                    info.getLength(), info.isRepeated());
        }
        catch (IOException e) {
            throw new RuntimeException("IOException in encode", e);
        }
    }

    @Override
    public int visit(Long value, AttributeDefinition info) {
        try {
            return BerEncoderUtil.encodeNullableLong(
                    stream, value, flags, info.id(),
                    info.getLength(), info.isRepeated());
        }
        catch (IOException e) {
            throw new RuntimeException("IOException in encode", e);
        }
    }

    @Override
    public int visit(Float value, AttributeDefinition info) {
        try {
            return BerEncoderUtil.encodeNullableFloat(
                    stream, value, flags, info.id(), info.getLength());
        }
        catch (IOException e) {
            throw new RuntimeException("IOException in encode", e);
        }
    }

    @Override
    public int visit(Double value, AttributeDefinition info) {
        try {
            return BerEncoderUtil.encodeNullableDouble(
                    stream, value, flags, info.id(), info.getLength());
        }
        catch (IOException e) {
            throw new RuntimeException("IOException in encode", e);
        }
    }

    /**
     * The primitive boolean goes to encodeBoolean, whose input can never be null, unlike the
     * Boolean overload above.
     */
    public final int visit(boolean value, AttributeDefinition info) {
        try {
            return BerEncoderUtil.encodeBoolean(
                    stream, value, flags, info.id(), info.getLength());
        }
        catch (IOException e) {
            throw new RuntimeException("IOException in encode", e);
        }
    }

    public final int visit(byte[] value, AttributeDefinition info) {
        try {
            return BerEncoderUtil.encodeByteArray(
                    stream, value, flags, info.id(), info.getLength());
        }
        catch (IOException e) {
            throw new RuntimeException("IOException in encode", e);
        }
    }

    public final int visit(int value, AttributeDefinition info) {
        try {
            return BerEncoderUtil.encodeInt(
                    stream, value, flags, info.id(),
                    info.getLength(), info.isRepeated());
        }
        catch (IOException e) {
            throw new RuntimeException("IOException in encode", e);
        }
    }

    @Override
    public int visit(long value, AttributeDefinition info) {
        try {
            return BerEncoderUtil.encodeLong(
                    stream, value, flags, info.id(),
                    info.getLength(), info.isRepeated());
        }
        catch (IOException e) {
            throw new RuntimeException("IOException in encode", e);
        }
    }

    @Override
    public int visit(float value, AttributeDefinition info) {
        try {
            return BerEncoderUtil.encodeFloat(
                    stream, value, flags, info.id(), info.getLength());
        }
        catch (IOException e) {
            throw new RuntimeException("IOException in encode", e);
        }
    }

    @Override
    public int visit(double value, AttributeDefinition info) {
        try {
            return BerEncoderUtil.encodeDouble(
                    stream, value, flags, info.id(), info.getLength());
        }
        catch (IOException e) {
            throw new RuntimeException("IOException in encode", e);
        }
    }

    /**
     * Strings always go through the nullable routine, so a null string is passed on rather than
     * rejected here.
     */
    @Override
    public int visit(String value, AttributeDefinition info) {
        try {
            return BerEncoderUtil.encodeNullableString(
                    stream, value, flags, info.id(), info.getLength());
        }
        catch (IOException e) {
            throw new RuntimeException("IOException in encode", e);
        }
    }

    @Override
    public int visit(Resettable value, AttributeDefinition info) {
        // A null nested object writes nothing and reports 0.
        if (value == null) {
            return 0;
        }
        try {
            // The checks run in this order, so an object of more than one kind is encoded as the
            // first that matches: a sequence, then a choice, then an element list, which gets the
            // whole definition instead of its id and length.
            if (value instanceof Attributes2) {
                return BerEncoderUtil.encodeNullableSequence(
                        stream, (Attributes2)value, flags,
                        info.id(), info.getLength());
            }
            else if (value instanceof Choice) {
                return BerEncoderUtil.encodeNullableChoice(
                        stream, (Choice)value, flags, info.id(), info.getLength());
            }
            else if (value instanceof ElementContainer) {
                ElementContainer srcElement = (ElementContainer)value;
                return BerEncoderUtil.encodeList(
                        stream, srcElement, flags, info);
            }
        } catch (IOException e) {
            // Only write failures are wrapped; the type mismatch below is thrown as
            // IllegalArgumentException.
            throw new RuntimeException("IOException in encode", e);
        }
        // A Resettable of none of the three kinds is rejected, with the attribute's name in the
        // message.
        throw new IllegalArgumentException(
                "Invalid object: " + info.name());
    }

    @Override
    public int visit(ArrayList<?> value, AttributeDefinition info) {
        try {
            // Arrays receive the whole definition rather than its id and length.
            return BerEncoderUtil.encodeArray(stream, value, flags, info);
        }
        catch (IOException e) {
            throw new RuntimeException("IOException in encode", e);
        }
    }

    @Override
    public int visit(Datetime value, AttributeDefinition info) {
        try {
            // Datetime values also pass the definition's handler.
            return BerEncoderUtil.encodeNullableDatetime(stream, value, flags, info.id(),
                    info.getLength(), info.getHandler());
        }
        catch (IOException e) {
            throw new RuntimeException("IOException in encode", e);
        }
    }
}
