/*
 * Encodes and decodes BER-style tags, lengths and primitive values between Java values and a
 * BerInput or ChunkedByteOutput. The readers share a caller-held ReadState whose position grows by
 * each byte they consume. A field is read by peeking with readTagClass and readTagConstructed,
 * consuming the tag with readTagNumber, then calling a value reader. Integral and floating content
 * goes through BerCodec. The tag, length and boolean writers emit exactly what the matching
 * readers accept.
 */
package com.zentaro.blpapi.impl;

public class BerUtil {

    public static class ReadState {

        /**
         * Bytes consumed so far; each reader adds what it takes, and nothing here resets it.
         */
        public int position;
    }

    /**
     * Returns the unshifted class bits of the next byte without consuming it, so call it before
     * readTagNumber; writeTag ORs the same form back in.
     */
    public static int readTagClass(BerInput input) throws java.io.IOException {
        return input.peekByte() & 0xC0;
    }

    public static int readTagConstructed(BerInput input) throws java.io.IOException {
        return input.peekByte() & 0x20;
    }

    /**
     * Consumes the tag and returns its number: the low five bits, or, when they are all ones, a
     * base-128 value from up to five following bytes whose top bit is set on all but the last.
     * Example: 0x1F 0x81 0x48 gives (1 << 7) | 0x48 = 200 and adds 3 to position.
     */
    public static int readTagNumber(BerInput input, ReadState state) throws java.io.IOException, java.io.UnsupportedEncodingException {

        byte b = input.readByte();
        state.position += 1;
        if ((b & 0x1F) != 0x1F) {

            return b & 0x1F;
        } else {

            int tagid = 0;
            for (int i = 0; i < 5; i++) {

                b = input.readByte();
                state.position += 1;

                tagid = (tagid << 7) | (b & 0x7F);
                if ((b & 0x80) == 0) {

                    return tagid;
                }
            }
            throw new java.io.UnsupportedEncodingException("Invalid tag id");
        }
    }

    /**
     * Returns the length, or -1 for the indefinite form. Example: 0x82 0x01 0x2C is long form with
     * two length bytes, giving 0x012C = 300 and adding 3 to position.
     */
    public static long readLength(BerInput input, ReadState state) throws java.io.IOException, java.io.UnsupportedEncodingException {

        // Get the tag length
        byte ch = input.readByte();
        state.position += 1;

        // Indefinite length
        if (ch == -128) {

            return -1L;
        }

        long length = ByteCodec.unsignedByteToShort(ch);

        if ((length & 0x7F) == length) {
            // short form
            return length;
        }

        // The low seven bits count the big-endian length bytes that follow; more than four is
        // rejected, so the result fits in 32 unsigned bits.
        long other_length = length & 0x7F;

        if (other_length > 4) {
            throw new java.io.UnsupportedEncodingException("Bad length");
        }

        length = 0;

        for(int i=0; i<other_length; i++) {
            length = (length<<8) | ByteCodec.unsignedByteToShort(input.readByte());
        }

        state.position += other_length;

        return length;
    }

    /**
     * Position moves by 2 before anything is read; the second byte is read only if the first is
     * zero, and a read failure gives false.
     */
    public static boolean isEndOfContents(BerInput input, ReadState state) throws java.io.IOException {

        state.position += 2;
        try {
            return input.readByte() == 0 && input.readByte() == 0;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /**
     * Expects a length byte of 1 and then one content byte; any nonzero content means true.
     */
    public static boolean readBoolean(BerInput input, ReadState state) throws java.io.IOException {

        if (input.readByte() != 1)
            throw new java.io.UnsupportedEncodingException("Bad length for boolean");

        state.position += 2;

        return input.readByte() != 0;
    }

    public static byte readByte(BerInput input, ReadState state, boolean signed) throws java.io.IOException {

        if (signed) {
            return (byte) readIntegral(input, 2, state);
        } else {
            if (input.readByte() != 1)
                throw new java.io.UnsupportedEncodingException("Bad length for byte");

            state.position += 2;

            return input.readByte();
        }
    }

    /**
     * Content-byte limits passed to readIntegral, signed first: 4 and 2 for short, 8 and 4 for
     * int, 9 and 8 for long, and 2 for a signed byte. The wider signed limits leave room for the
     * widened values the writers send for negatives.
     */
    public static short readShort(BerInput input, ReadState state, boolean signed) throws java.io.IOException {

        if (signed)
            return (short) readIntegral(input, 4, state);
        else
            return (short) readIntegral(input, 2, state);
    }

    public static int readInt(BerInput input, ReadState state, boolean signed) throws java.io.IOException {

        if (signed)
            return (int) readIntegral(input, 8, state);
        else
            return (int) readIntegral(input, 4, state);
    }

    public static long readLong(BerInput input, ReadState state, boolean signed) throws java.io.IOException {

        if (signed)
            return readIntegral(input, 9, state);
        else
            return readIntegral(input, 8, state);
    }

    public static float readFloat(BerInput input, ReadState state) throws java.io.IOException {

        return (float) BerCodec.readDouble(input, state);
    }

    public static double readDouble(BerInput input, ReadState state) throws java.io.IOException {

        return BerCodec.readDouble(input, state);
    }

    /**
     * checkedLength rejects the indefinite form (-1) and lengths above Integer.MAX_VALUE; a zero
     * length returns an empty string without reading any content.
     */
    public static String readString(BerInput input, ReadState state) throws java.io.IOException {

        int length = checkedLength(readLength(input, state));
        if (length == 0) {
            return new String();
        } else {

            state.position += length;

            byte[] bytes = readContent(input, length);

            return new String(bytes, "UTF-8");
        }
    }

    public static byte[] readBytes(BerInput input, ReadState state) throws java.io.IOException {

        int length = checkedLength(readLength(input, state));
        byte[] bytes = readContent(input, length);
        state.position += length;

        return bytes;
    }

    private static int checkedLength(long length) throws java.io.UnsupportedEncodingException {

        if (length < 0 || length > Integer.MAX_VALUE)
            throw new java.io.UnsupportedEncodingException("Bad length");
        return (int) length;
    }

    /**
     * Content of up to 8192 bytes goes into one exact-size array. Longer content is read in
     * 8192-byte pieces, so memory grows with the bytes received instead of being reserved from the
     * declared length. Example: 20000 bytes arrive as two full pieces and a 3616-byte tail.
     */
    private static byte[] readContent(BerInput input, int length) throws java.io.IOException {

        final int chunkSize = 8192;
        if (length <= chunkSize) {
            byte[] bytes = new byte[length];
            input.read(bytes);
            return bytes;
        }

        // Grow the buffer only as content actually arrives
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunkSize);
            // The chunk buffer can be reused because ByteArrayOutputStream.write copies it; only
            // the short last piece needs its own array, so read gets exactly n bytes of room.
            byte[] part = (n == chunkSize) ? chunk : new byte[n];
            input.read(part);
            out.write(part, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Reads a one-byte content length, rejects one above the limit, and lets BerCodec decode that
     * many bytes. Example: length 3 with limit 4 passes and adds 4 to position.
     */
    private static long readIntegral(BerInput input, int sizeOfIntegralInBytes, BerUtil.ReadState state) throws java.io.IOException, java.io.UnsupportedEncodingException {

        byte size = input.readByte();
        if (size > sizeOfIntegralInBytes)
            throw new java.io.UnsupportedEncodingException("Bad length for integral type: " + size);
        state.position += size + 1;

        return BerCodec.readLong(input, size);
    }

    /**
     * Returns -1 without writing for a negative number, and 0 otherwise. Numbers 0 to 30 fit the
     * low five bits; larger ones follow a 0x1F byte as base-128 bytes, high group first.
     */
    public static int writeTag(ChunkedByteOutput output, int tagClass, int constructed, int tagNum) throws java.io.IOException {

        if (tagNum < 0)
            return -1;
        else if (tagNum <= 30)
            output.writeByte((byte) (tagClass | constructed | tagNum));
        else {

            output.writeByte((byte) (tagClass | constructed | 0x1F));
            int bytesNeeded = 0;
            int bitsRequired = 0;
            int mask = 0x7F;
            int i = 0;

            // Get bytes needed for 'tagNum'
            while (Integer.SIZE > bitsRequired) {

                // Keeps the index of the highest nonzero 7-bit group. Example: 200 has groups 72
                // and 1, so bytesNeeded ends at 2, and 0x81 and then 0x48 are written.
                if ((tagNum & mask) != 0)
                    bytesNeeded = (i + 1);
                bitsRequired += 7;
                mask <<= 7;
                i++;
            }

            assert bytesNeeded <= 5;

            // Write all byte excepts the last one
            int shiftLeft = (bytesNeeded-1) * 7;
            mask = 0x7F << shiftLeft;
            for (i=0; i<bytesNeeded-1; i++,shiftLeft -= 7,mask = 0x7F << shiftLeft)
                output.writeByte((byte) (0x80 | ((tagNum & mask) >> shiftLeft)));

            // Write last byte containing lest significant 7 bits
            output.writeByte(tagNum & 0x7F);
        }

        return 0;
    }


    /**
     * Returns -1 without writing for a negative length, and 0 otherwise. Values up to 127 take one
     * byte; larger ones take 0x80 plus the count of significant bytes, followed by those bytes.
     */
    public static int writeLength(ChunkedByteOutput output, int length) throws java.io.IOException {

        if (length < 0)
            return -1;
        else if (length <= 0x7F)
            output.writeByte((byte) length);
        else {
            byte bytesNeeded = 4;

            // The unsigned shift keeps the mask from carrying the sign bit. Example: 300 = 0x012C
            // ends at 2, so 0x82 goes first. Any length above 0x7F has a nonzero byte, which ends
            // the loop.
            for(int mask = 0xFF000000; (length & mask) == 0; mask >>>= 8)
                bytesNeeded--;

            output.writeByte((byte) (0x80 | bytesNeeded));

            BerCodec.writeLongBytes(output, length, bytesNeeded);
        }

        return 0;
    }

    public static void writeIndefiniteLength(ChunkedByteOutput output) throws java.io.IOException {
        output.writeByte((byte) 0x80);
    }

    public static void writeEndOfContents(ChunkedByteOutput output) throws java.io.IOException {

        output.writeByte((byte)0x00);
        output.writeByte((byte)0x00);
    }

    public static void writeBoolean(ChunkedByteOutput output, boolean b) throws java.io.IOException {

        output.writeByte((byte)0x01);
        output.writeByte((byte) (b ? 0x01 : 0x00));
    }

    /**
     * Unsigned values and non-negative signed ones use length 1 plus the raw byte, matching
     * readByte's unsigned path; a negative signed value is widened, so -1 goes to
     * BerCodec.writeLong as 255.
     */
    public static void writeByte(ChunkedByteOutput output, byte value, boolean signed) throws java.io.IOException {

        // Mark it as unsigned if the value is negative
        if (signed && value < 0)
            BerCodec.writeLong(output, ByteCodec.unsignedByteToShort(value));
        else {
            output.writeByte(0x01);
            output.writeByte(value);
        }
    }

    /**
     * A negative signed value is widened to its unsigned value, so -1 becomes 65535; writeInt and
     * writeLong do the same, the latter via BigInteger because 2^64 - 1 exceeds a long.
     */
    public static void writeShort(ChunkedByteOutput output, short value, boolean signed) throws java.io.IOException {

        // Mark it as unsigned if the value is negative
        if (signed && value < 0)
            BerCodec.writeLong(output, ByteCodec.unsignedShortToInt(value));
        else
            BerCodec.writeLong(output, value);
    }

    public static void writeInt(ChunkedByteOutput output, int value, boolean signed) throws java.io.IOException {

        // Mark it as unsigned if the value is negative
        if (signed && value < 0)
            BerCodec.writeLong(output, ByteCodec.unsignedIntToLong(value));
        else
            BerCodec.writeLong(output, value);
    }

    public static void writeLong(ChunkedByteOutput output, long value, boolean signed) throws java.io.IOException {

        // Mark it as unsigned if the value is negative
        if (signed && value < 0)
            BerCodec.writeBigInteger(output, ByteCodec.unsignedLongToBigInteger(value));
        else
            BerCodec.writeLong(output, value);
    }

    public static void writeFloat(ChunkedByteOutput output, float value) throws java.io.IOException {

        BerCodec.writeDouble(output, value);
    }

    public static void writeDouble(ChunkedByteOutput output, double value) throws java.io.IOException {

        BerCodec.writeDouble(output, value);
    }

    /**
     * The length counts UTF-8 bytes, not characters, and no tag is written. Example: aé is written
     * with length 3.
     */
    public static void writeString(ChunkedByteOutput output, String value) throws java.io.IOException {

        byte[] utf8Value = value.getBytes("UTF-8");
        writeLength(output, utf8Value.length);
        output.writeBytes(utf8Value);
    }
}
