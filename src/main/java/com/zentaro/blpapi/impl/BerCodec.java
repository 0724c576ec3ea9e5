/*
 * Reads and writes signed integers, big integers and doubles as BER contents: a length byte, then
 * big-endian two's-complement bytes, with integers trimmed to the fewest bytes that keep their
 * sign. Doubles use the BER binary real form, which is a header byte followed by the exponent and
 * the mantissa. readDouble also accepts base 8 and base 16 exponents and the infinity and NaN
 * codes, and it adds each byte it consumes to readState.position.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

public class BerCodec {
    /**
     * This is 2^63, the smallest value that no longer fits in a signed long.
     */
    private static final BigInteger UNSIGNED_LIMIT =
        new BigInteger("8000000000000000", 16);

    public static long readLong(BerInput input, int length)
        throws IOException
    {
        // The first byte is only peeked, so the loop still reads it. If its top bit is set, the
        // accumulator starts as all ones, so the single byte 0xff yields -1 rather than 255.
        long val = (input.peekByte() & ~0x7f) != 0 ? -1L : 0L;
        for (int i = 0; i < length; ++i) {
            val = (val << 8) | ByteCodec.unsignedByteToShort(input.readByte());
        }
        return val;
    }

    public static long decodeLong(byte[] bytes, int off, int end) {
        assert off >= 0 && off <= end && end <= bytes.length;

        if (end - off == 0) {
            return 0L;
        }

        long val = (bytes[off] & ~0x7f) != 0 ? -1L : 0L;
        for (int i = off; i < end; ++i) {
            val = (val << 8) | ByteCodec.unsignedByteToShort(bytes[i]);
        }
        return val;
    }


    public static double readDouble(BerInput input,
                                    BerUtil.ReadState readState)
        throws IOException, UnsupportedEncodingException
    {
        byte length = input.readByte();
        ++readState.position;
        if (length == 0) {
            return +0.0d;
        }

        byte specialHead = input.readByte();
        ++readState.position;
        if (specialHead == (byte) 0x40) {        // +Inf
            return Double.POSITIVE_INFINITY;
        }
        if (specialHead == (byte) 0x41) {        // -Inf
            return Double.NEGATIVE_INFINITY;
        }
        if (specialHead == (byte) 0x42) {        // NaN
            return Double.NaN;
        }

        // Any other header with the top bit clear is rejected, because only the binary form, with
        // bit 0x80 set, is decoded below.
        if ((specialHead & ~0x7f) == 0) {
            throw new UnsupportedEncodingException(
                "Decimal encoding not supported for doubles");
        }

        boolean negative = (specialHead & 0x40) != 0;
        // Base bits 0, 1 and 2 mean base 2, 8 and 16. Multiplied by 8 they become 0, 8 and 16, and
        // the scaling below turns a base-8 or base-16 exponent into a power of two.
        int realBase = (specialHead & 0x30) >>> 4;
        if (3 == realBase) {
            throw new UnsupportedEncodingException(
                "BER reserved base for real number");
        }
        realBase *= 8;
        int scale = (specialHead & 0xc) >>> 2;
        int exponentLength = (specialHead & 3) + 1;
        if (exponentLength == 4) {
            exponentLength = ByteCodec.unsignedByteToShort(input.readByte());
            ++readState.position;
            if (exponentLength > 8) {
                throw new UnsupportedEncodingException(
                    "Exponent too long");
            }
        }
        long exponent = readLong(input, exponentLength);
        readState.position += exponentLength;
        if (realBase != 0) {
            // realBase = log2(base);
            exponent *= realBase == 8 ? 3 : 4;
        }
        exponent -= scale;

        int mantissaLength = length - exponentLength - 1;
        long mantissa = readLong(input, mantissaLength);
        readState.position += mantissaLength;

        // Moves the leading one to bit 52, which getHighestBitIndex numbers 11 because it counts
        // from bit 63, and rebiases the exponent. Example for 1.0, bytes 03 80 00 01: exponent 0,
        // mantissa 1, index 63, shift 51, so the exponent becomes 0 + 1075 - 52 = 1023. Shifting
        // the mantissa by 52 leaves bit 52 alone, and the mask clears it as the hidden bit.
        int shift = getHighestBitIndex(mantissa);
        if (shift == -1) {
            throw new UnsupportedEncodingException("Bad mantissa");
        }
        shift -= 12;
        exponent += 1075 - shift - 1;
        if (exponent > 0) {
            mantissa = (mantissa << (shift + 1)) & ~0x10000000000000L;
        } else {
            // A biased exponent at or below zero yields a subnormal, so the stored exponent is
            // zero and the mantissa is shifted instead.
            mantissa = mantissa << ((int) exponent + shift);
            exponent = 0;
        }

        return composeDouble(exponent, mantissa, negative ? 1 : 0);
    }

    /**
     * For example, 128 is written as 02 00 80 and -1 as 01 ff.
     */
    public static void writeLong(ChunkedByteOutput output, long val)
        throws IOException
    {
        // INTINFO
        byte length = getLongByteLength(val);

        assert length > 0 && length <= 8;

        output.writeByte(length); // Add length

        writeLongBytes(output, val, length);
    }

    /**
     * Values of 2^63 or more take nine bytes. Below 2^64 the first of these is zero, so the
     * content still reads as positive.
     */
    public static void writeBigInteger(ChunkedByteOutput output, BigInteger val)
        throws IOException
    {
        byte length = getBigIntegerByteLength(val);

        assert length > 0 && length <= 9;

        output.writeByte(length); // Add length

        writeBigIntegerBytes(output, val, length);
    }

    public static void writeDouble(ChunkedByteOutput output, double val)
        throws IOException
    {
        // Negative zero also compares equal to 0.0, so both zeros are written as a zero length and
        // read back as +0.0.
        if (val == 0.0) {
            output.writeByte((byte) 0);
            return;
        }

        long doubleBits = Double.doubleToRawLongBits(val);
        boolean isNegative = (doubleBits & 0x8000000000000000L) != 0;
        int exponent = (int)((doubleBits & 0x7ff0000000000000L) >> 52);
        long mantissa = (doubleBits & 0x000fffffffffffffL);

        if (0x7ff == exponent) {
            if (0 == mantissa) {
                output.writeByte((byte) 1);
                // add infinity
                int infinityCode = isNegative ? 0x41 : 0x40;
                output.writeByte((byte) infinityCode);
            } else {
                output.writeByte((byte) 1);
                // add NaN
                int nanCode = 0x42;
                output.writeByte((byte) nanCode);
            }
            return;
        }

        boolean isDenormalized = exponent == 0 ? true : false;

        if (!isDenormalized) {
            // adds the hidden bit
            mantissa |= 0x0010000000000000L;
        }
        // Drops trailing zero bits and raises the exponent to match. For 1.0, the mantissa 2^52
        // becomes 1 and the exponent 1023 stays 1023, and removing the bias then makes it 0.
        // Subnormals get one added because their effective biased exponent is 1.
        int trailingZeros = 0;
        while (0 == (mantissa & 1)) {
            mantissa = mantissa >> 1;
            ++trailingZeros;
        }
        exponent -= 52 - trailingZeros;
        if (isDenormalized) ++exponent;

        // Normalize the exponent
        exponent = exponent - 1023;

        // Encode the exponent as a 1- or 2-byte signed integer.
        byte exponentSize = getLongByteLength(exponent);
        byte mantissaSize = getLongByteLength(mantissa);

        // content length: 1 byte for the header plus exponent and mantissa
        output.writeByte((byte)(exponentSize + mantissaSize + 1));

        // 1 byte for information about the number
        byte header = isNegative ? (byte)0xc0 : (byte)0x80;
        // 0 for the unused bits - bases are always 2 for 64-bit double
        // precision and we don't pad up the exponent.
        if (2 == exponentSize) {
            header |= 1;
        }
        output.writeByte(header);

        writeLongBytes(output, exponent, exponentSize);
        writeLongBytes(output, mantissa, mantissaSize);
    }

    public static void writeLongBytes(
            ChunkedByteOutput output,
            long val,
            int length)
        throws IOException
    {
        for (int i = length - 1; i >= 0; --i) {
            output.writeByte((byte)(val >> (i * 8)));
        }
    }

    public static void writeBigIntegerBytes(
            ChunkedByteOutput output,
            BigInteger val,
            int length)
        throws IOException
    {
        for (int i = length - 1; i >= 0; --i) {
            output.writeByte(val.shiftRight(i * 8).byteValue());
        }
    }

    /**
     * Counts down from 8 while the top nine bits all copy the sign, since a leading byte is then
     * redundant. So 127 takes one byte, 128 takes two because 0x80 alone would read back as -128,
     * -128 takes one and -129 takes two. Zero is checked first because shifting it never ends the
     * loop.
     */
    public static byte getLongByteLength(long val) {
        // Minimal number of bytes holding the signed value

        byte length = 8;

        if (val == 0) {
            length = 1;
        }
        else if (val > 0) {
            final long mask = 0x007fffffffffffffL;
            while ((val & mask) == val) { // no sign bit
                val <<= 8;
                --length;
            }
        }
        else { // val < 0
            final long smask = 0xff80000000000000L;
            while ((val | smask) == val) { // no sign bit
                val <<= 8;
                --length;
            }
        }
        return length;
    }

    public static byte getBigIntegerByteLength(BigInteger val) {
        if (val.compareTo(UNSIGNED_LIMIT) >= 0) {
            return 9;
        }
        return getLongByteLength(val.longValue());
    }

    private static double composeDouble(long exponent, long mantissa,
                                        int isNegative)
    {
        long result = (long)0;

        result |= exponent << 52;
        result |= mantissa & 0x000fffffffffffffL; // strip the 1.
        if (isNegative != 0) {
            result |= 0x8000000000000000L;
        }
        return Double.longBitsToDouble(result);
    }

    /**
     * Counts from bit 63, so bit 63 gives 0 and bit 0 gives 63, and zero gives -1.
     */
    private static int getHighestBitIndex(long val) {
        int index = 0;
        for (long mask = Long.MIN_VALUE; mask != 0; ++index, mask >>>= 1) {
            if ((val & mask) != 0) {
                return index;
            }
        }
        return -1;
    }
}
