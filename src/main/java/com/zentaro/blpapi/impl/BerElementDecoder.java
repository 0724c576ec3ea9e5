/*
 * Reads BER-style tagged values from a BerInput into Java primitives, strings, datetimes,
 * sequences, choices and arrays, counting consumed bytes in a caller-supplied BerUtil.ReadState.
 * The decodeNullable* methods first read a nillable wrapper through decodeNillableTag when flag
 * bit 0x80000 is set, then hand off to the plain decoders. The plain decoders accept only tagType
 * 0 for primitive values. Sequence and choice decoding open a container with ContainerReader and
 * walk the child tags. Known ids go to the destination object through a DecoderImpl, unknown ones
 * are skipped with skipElement, and finish then gets the byte count consumed inside. Errors
 * surface as IOException.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Datetime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

class BerElementDecoder {

    /**
     * With flag bit 0x80000 set, a nil wrapper yields null and the trailing end-of-contents is
     * still consumed; without that bit the value is read directly and the result is never null.
     */
    public static Boolean decodeNullableBoolean(
            BerInput input,
            Boolean src,
            int tagType,
            int flags,
            BerUtil.ReadState state
    ) throws IOException {
        Boolean value = null;
        boolean container = false;

        if ((flags & 0x80000) != 0) {
            int type = decodeNillableTag(input, tagType, state);
            if (type >= 0) {
                value = decodeBoolean(input, container, type, flags, state);
            }
            BerUtil.isEndOfContents(input, state);
        } else {
            value = decodeBoolean(input, container, tagType, flags, state);
        }

        return value;
    }

    /**
     * Same nillable handling as decodeNullableBoolean: null only when decodeNillableTag reports
     * nil (-1), otherwise the int from decodeInt is boxed.
     */
    public static Integer decodeNullableInteger(
            BerInput input,
            Integer src,
            int tagType,
            int flags,
            boolean unsigned,
            BerUtil.ReadState state
    ) throws IOException {
        Integer value = null;
        int temp = 0;

        if ((flags & 0x80000) != 0) {
            int type = decodeNillableTag(input, tagType, state);
            if (type >= 0) {
                value = new Integer(decodeInt(input, temp, type, flags, unsigned, state));
            }
            BerUtil.isEndOfContents(input, state);
        } else {
            value = new Integer(decodeInt(input, temp, tagType, flags, unsigned, state));
        }

        return value;
    }

    /**
     * Long counterpart of decodeNullableInteger; unsigned is passed through to decodeLong.
     */
    public static Long decodeNullableLong(
            BerInput input,
            Long src,
            int tagType,
            int flags,
            boolean unsigned,
            BerUtil.ReadState state
    ) throws IOException {
        Long value = null;
        long temp = 0;

        if ((flags & 0x80000) != 0) {
            int type = decodeNillableTag(input, tagType, state);
            if (type >= 0) {
                value = new Long(decodeLong(input, temp, type, flags, unsigned, state));
            }
            BerUtil.isEndOfContents(input, state);
        } else {
            value = new Long(decodeLong(input, temp, tagType, flags, unsigned, state));
        }

        return value;
    }

    /**
     * Unlike the numeric variants, src is forwarded to decodeStringValue; the end-of-contents
     * check runs on both the value path and the nil path, so the wrapper is fully consumed either
     * way.
     */
    public static String decodeNullableString(
            BerInput input,
            String src,
            int tagType,
            int flags,
            BerUtil.ReadState state
    ) throws IOException {
        String message = null;

        if ((flags & 0x80000) != 0) {
            int type = decodeNillableTag(input, tagType, state);
            if (type >= 0) {
                message = decodeStringValue(input, src, type, flags, state);
                BerUtil.isEndOfContents(input, state);
            } else {
                BerUtil.isEndOfContents(input, state);
                message = null;
            }
        } else {
            message = decodeStringValue(input, src, tagType, flags, state);
        }

        return message;
    }

    /**
     * Fills src in place; when the wrapper is nil, src is left as it was and only the wrapper and
     * its end-of-contents are consumed.
     */
    public static void decodeNullableSequence(
            BerInput input,
            Attributes2 src,
            int tagType,
            int flags,
            BerUtil.ReadState state
    ) throws IOException {
        if ((flags & 0x80000) != 0) {
            int type = decodeNillableTag(input, tagType, state);
            if (type >= 0) {
                decodeSequence(input, src, type, flags, state);
            }
            BerUtil.isEndOfContents(input, state);
        }
        else {
            decodeSequence(input, src, tagType, flags, state);
        }
    }

    /**
     * As decodeNullableSequence, but for a Choice: a nil wrapper leaves src untouched.
     */
    public static void decodeNullableChoice(
            BerInput input,
            Choice src,
            int tagType,
            int flags,
            BerUtil.ReadState state
    ) throws IOException {
        if ((flags & 0x80000) != 0) {
            int type = decodeNillableTag(input, tagType, state);
            if (type >= 0) {
                decodeChoice(input, src, type, flags, state);
            }
            BerUtil.isEndOfContents(input, state);
        } else {
            decodeChoice(input, src, tagType, flags, state);
        }
    }

    /**
     * Like the other primitive decoders in this class, rejects any tagType other than 0 before
     * reading anything.
     */
    public static boolean decodeBoolean(
            BerInput input,
            boolean src,
            int tagType,
            int flags,
            BerUtil.ReadState state
    ) throws IOException {
        if (tagType != 0) {
            throw new IOException("Bad tagtype for primitive element");
        }

        return BerUtil.readBoolean(input, state);
    }

    public static byte[] decodeBytes(
            BerInput input,
            byte[] src,
            int tagType,
            int flags,
            boolean unsigned,
            BerUtil.ReadState state
    ) throws IOException {
        if (tagType != 0) {
            throw new IOException("Bad tagtype for primitive element");
        }

        // The length must fit an int; a negative value, such as the -1 this class uses for
        // indefinite length, is rejected because a byte string needs a definite size.
        long length = BerUtil.readLength(input, state);
        if (length < 0 || length > Integer.MAX_VALUE) {
            throw new IOException("Invalid length for byte string");
        }

        int lenBlob = (int)length;
        byte[] bytes = readBlob(input, lenBlob);

        // readBlob reads straight from input without a ReadState, so the blob's bytes are added to
        // the position here.
        state.position += lenBlob;

        return bytes;
    }

    /**
     * Blobs up to 8192 bytes are read into one exact-size array; larger ones are copied through a
     * reusable 8192-byte chunk into a growing buffer, so a large declared length does not allocate
     * its whole array before any data arrives. Example: 20000 bytes are read as 8192, 8192 and
     * 3616.
     */
    private static byte[] readBlob(BerInput input, int length) throws IOException {
        final int CHUNK_SIZE = 8192;
        if (length <= CHUNK_SIZE) {
            byte[] bytes = new byte[length];
            input.read(bytes, 0, length);
            return bytes;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream(CHUNK_SIZE);
        byte[] chunk = new byte[CHUNK_SIZE];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, CHUNK_SIZE);
            input.read(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public static byte decodeByte(
            BerInput input,
            byte src,
            int tagType,
            int flags,
            boolean unsigned,
            BerUtil.ReadState state
    ) throws IOException {
        if (tagType != 0) {
            throw new IOException("Bad tagtype for primitive element");
        }

        return BerUtil.readByte(input, state, unsigned);
    }

    public static short decodeShort(
            BerInput input,
            short src,
            int tagType,
            int flags,
            boolean unsigned,
            BerUtil.ReadState state
    ) throws IOException {
        if (tagType != 0) {
            throw new IOException("Bad tagtype for primitive element");
        }

        return BerUtil.readShort(input, state, unsigned);
    }

    public static int decodeInt(
            BerInput input,
            int src,
            int tagType,
            int flags,
            boolean unsigned,
            BerUtil.ReadState state
    ) throws IOException {
        if (tagType != 0) {
            throw new IOException("Bad tagtype for primitive element");
        }

        return BerUtil.readInt(input, state, unsigned);
    }

    public static long decodeLong(
            BerInput input,
            long src,
            int tagType,
            int flags,
            boolean unsigned,
            BerUtil.ReadState state
    ) throws IOException {
        if (tagType != 0) {
            throw new IOException("Bad tagtype for primitive element");
        }

        return BerUtil.readLong(input, state, unsigned);
    }

    public static float decodeFloat(
            BerInput input,
            float src,
            int tagType,
            int flags,
            BerUtil.ReadState state
    ) throws IOException {
        if (tagType != 0) {
            throw new IOException("Bad tagtype for primitive element");
        }

        return BerUtil.readFloat(input, state);
    }

    public static double decodeDouble(
            BerInput input,
            double src,
            int tagType,
            int flags,
            BerUtil.ReadState state
    ) throws IOException {
        if (tagType != 0) {
            throw new IOException("Bad tagtype for primitive element");
        }

        return BerUtil.readDouble(input, state);
    }

    public static String decodeStringValue(
            BerInput input,
            String src,
            int tagType,
            int flags,
            BerUtil.ReadState state
    ) throws IOException {
        if (tagType != 0) {
            throw new IOException("Bad tagtype for primitive element");
        }

        return BerUtil.readString(input, state);
    }

    /**
     * Returns 0 on success; every failure is an IOException. The payload bytes are read before
     * type is checked, so the element is consumed even when type is null.
     */
    public static int decodeDatetime(
            BerInput input,
            Datetime destination,
            int tagType,
            int flags,
            Timestamp type,
            BerUtil.ReadState state
    ) throws IOException {
        if (tagType != 0) {
            throw new IOException("Bad tagtype for primitive element");
        }
        byte[] bytes = BerUtil.readBytes(input, state);

        if (type == null) {
            throw new IOException("Invalid datetime type");
        }

        // Millisecond size of each unit, used to split a millisecond count into day, hour, minute,
        // second and millisecond fields.
        final int SECONDS_IN_MILLISECONDS = 1000;
        final int MINUTES_IN_MILLISECONDS = 60000;
        final int HOURS_IN_MILLISECONDS = 3600000;
        final int DAYS_IN_MILLISECONDS = 86400000;

        if (type == Timestamp.DATE_TIME) {
            // Longer payloads carry a text form, shorter ones a binary form
            if (bytes.length >= 10) {
                if (!DatetimeParser.parseDatetime(new String(bytes, "UTF-8"), destination)) {
                    throw new IOException("Failed to decode datetime");
                }
            }
            else {
                int tz = 0;
                int bytesOffset = 0;

                // Binary form: 7 to 9 bytes carry a 2-byte timezone value followed by the
                // millisecond count; below 7 bytes the whole payload is the count and tz stays 0.
                if (bytes.length >= 7) {
                    tz = (int)BerCodec.decodeLong(bytes, 0, 2);
                    bytesOffset = 2;
                }

                long ms = BerCodec.decodeLong(bytes, bytesOffset, bytes.length);
                // Floor division, so instants before the reference land on the previous day: ms =
                // -1 gives days = 0 and ms = -1, which the adjustment turns into days = -1 and ms
                // = 86399999, that is 23:59:59.999.
                int days = (int)(ms / DAYS_IN_MILLISECONDS);
                ms = ms % DAYS_IN_MILLISECONDS;
                if (ms < 0) {
                    days--;
                    ms += DAYS_IN_MILLISECONDS;
                }

                // Day numbers are relative to DateConstants.REFERENCE_DAY; ms is now in [0,
                // 86400000), which fits an int for the casts below.
                DateUtils.Ymd ymd = DateUtils.fromDayNumber(days + DateConstants.REFERENCE_DAY);
                int hours = (int)ms / HOURS_IN_MILLISECONDS;
                ms = ms % HOURS_IN_MILLISECONDS;
                int minutes = (int)ms / MINUTES_IN_MILLISECONDS;
                ms = ms % MINUTES_IN_MILLISECONDS;
                int seconds = (int)ms / SECONDS_IN_MILLISECONDS;
                ms = ms % SECONDS_IN_MILLISECONDS;
                destination.setDatetimeTz(ymd.year, ymd.month, ymd.day, hours, minutes, seconds, (int)ms, tz);
            }
        }
        else if (type == Timestamp.DATE) {
            // Longer payloads carry a text form, shorter ones a binary form
            if (bytes.length >= 6) {
                if (!DatetimeParser.parseDate(new String(bytes, "UTF-8"), destination)) {
                    throw new IOException("Failed to decode date");
                }
            }
            else {
                int tz = 0;
                int bytesOffset = 0;

                // 4 or 5 bytes: a 2-byte timezone then a day count; fewer than 4 bytes: day count
                // only, with tz 0.
                if (bytes.length >= 4) {
                    tz = (int)BerCodec.decodeLong(bytes, 0, 2);
                    bytesOffset = 2;
                }

                int days = (int)BerCodec.decodeLong(bytes, bytesOffset, bytes.length);

                DateUtils.Ymd ymd = DateUtils.fromDayNumber(days + DateConstants.REFERENCE_DAY);
                destination.setDateTz(ymd.year, ymd.month, ymd.day, tz);
            }
        }
        else if (type == Timestamp.TIME) {
            // Longer payloads carry a text form, shorter ones a binary form
            if (bytes.length >= 7) {
                if (!DatetimeParser.parseTime(new String(bytes, "UTF-8"), destination)) {
                    throw new IOException("Failed to decode time");
                }
            }
            else {
                int tz = 0;
                int bytesOffset = 0;

                // 5 or 6 bytes: a 2-byte timezone then a millisecond count; fewer than 5 bytes:
                // the count only, with tz 0.
                if (bytes.length >= 5) {
                    tz = (int)BerCodec.decodeLong(bytes, 0, 2);
                    bytesOffset = 2;
                }

                int ms = (int)BerCodec.decodeLong(bytes, bytesOffset, bytes.length);

                // Example: ms = 3723004 splits into 1 hour, 2 minutes, 3 seconds and 4
                // milliseconds.
                int hours = (int)ms / HOURS_IN_MILLISECONDS;
                ms = ms % HOURS_IN_MILLISECONDS;
                int minutes = (int)ms / MINUTES_IN_MILLISECONDS;
                ms = ms % MINUTES_IN_MILLISECONDS;
                int seconds = (int) ms / SECONDS_IN_MILLISECONDS;
                ms = ms % SECONDS_IN_MILLISECONDS;
                destination.setTimeTz(hours, minutes, seconds, (int)ms, tz);
            }
        }
        else {
            throw new IOException("Unsupported datetime type");
        }

        return 0;
    }

    /**
     * Children are read until reader.hasMore reports the container's bytes used up, counted in
     * iterState from zero, and each child must carry tag class 128. Known ids go to
     * destination.decode through one shared DecoderImpl whose flags are set from the child's
     * constructed type. Unknown ids are skipped, so extra fields in the input are tolerated.
     * Returns 0; failures throw.
     */
    public static int decodeSequence(
            BerInput input,
            Attributes2 destination,
            int tagType,
            int flags,
            BerUtil.ReadState state
    ) throws IOException {
        ContainerReader reader = new ContainerReader(input, state);
        if (reader.readHeader(tagType) != 0) {
            throw new IOException("Bad tagtype for sequence");
        }

        BerUtil.ReadState iterState = new BerUtil.ReadState();
        DecoderImpl decoder = new DecoderImpl(input);

        while (reader.hasMore(iterState.position)) {
            int clazz = BerUtil.readTagClass(input);
            if (clazz != 128) {
                // Class not matched, unsupported
                throw new IOException("Bad tagclass for sequence");
            }

            int type = BerUtil.readTagConstructed(input);
            int id = BerUtil.readTagNumber(input, iterState);

            AttributeDefinition attr = destination.getAttributeInfo(id);
            if (attr != null) {
                decoder.setFlags(type);

                if (destination.decode(decoder, id) != 0) {
                    throw new IOException("Error manipulating attribute: " + attr.name());
                }

                // The decoder's reported position is added so hasMore sees the bytes this
                // attribute consumed.
                iterState.position += decoder.getPosition();
            } else {
                skipElement(input, type, iterState);
            }
        }

        reader.finish(iterState.position);
        return 0;
    }

    /**
     * Unless flag bit 0x10000 is set, the selection sits inside an extra wrapper with tag class
     * 128 and tag number 0, which has its own container header and byte count. Either way at most
     * one selection is decoded, and an empty container leaves destination without a new selection.
     */
    public static void decodeChoice(
            BerInput input,
            Choice destination,
            int tagType,
            int flags,
            BerUtil.ReadState state
    ) throws IOException {
        ContainerReader reader = new ContainerReader(input, state);
        if (reader.readHeader(tagType) != 0) {
            throw new IOException("Bad tagtype for choice");
        }

        BerUtil.ReadState iterState = new BerUtil.ReadState();
        boolean untagged = (flags & 0x10000) != 0;
        if (!untagged) {
            int type = BerUtil.readTagConstructed(input);
            int clazz = BerUtil.readTagClass(input);
            if (clazz != 128) {
                throw new IOException("Bad tagclass for tagged choice");
            }

            int id = BerUtil.readTagNumber(input, iterState);
            if (id != 0) {
                throw new IOException("Bad tagnumber for tagged choice");
            }

            ContainerReader innerReader = new ContainerReader(input, iterState);
            if (innerReader.readHeader(type) != 0) {
                throw new IOException("Bad tagtype for tagged choice");
            }

            // Bytes inside the inner wrapper are counted separately, so innerReader.finish
            // receives only its own contents.
            BerUtil.ReadState containerState = new BerUtil.ReadState();

            if (innerReader.hasMore(containerState.position)) {
                decodeChoiceSelection(input, destination, containerState);
            }

            innerReader.finish(containerState.position);
        }
        else if (reader.hasMore(iterState.position)) {
            decodeChoiceSelection(input, destination, iterState);
        }

        reader.finish(iterState.position);
    }

    /**
     * Byte pieces are routed to decodeByteList, which reads one length-prefixed byte string. Other
     * pieces are read one at a time with a SchemaEncoder built for pieceDefinition, and each
     * transform(piece) result is appended. This stops once the container's length, measured by the
     * adapter's decoded length, is used up.
     */
    public static void decodeArray(
            BerInput input,
            ArrayList<?> destination,
            int tagType,
            AttributeDefinition pieceDefinition,
            BerUtil.ReadState state
    ) throws IOException {
        // The definition's default value acts as a prototype: its runtime class picks the byte
        // path, and it is passed to transform for each piece.
        Object piece = pieceDefinition.getDefaultValue();
        if (destination == null) {
            throw new IllegalArgumentException("Decoding null array");
        }

        if (piece == null) {
            throw new IllegalArgumentException("Null array constituent");
        }

        // Special case, byte arrays are encoded as byte strings, so
        // they cannot be decoded like normal arrays.
        if (piece instanceof Byte) {
            decodeByteList(input, (ArrayList<Byte>) destination, tagType,
                    pieceDefinition.getLength(), pieceDefinition.isRepeated(), state);
            return;
        }

        ContainerReader reader = new ContainerReader(input, state);
        if (reader.readHeader(tagType) != 0) {
            throw new IOException("Bad tagtype for array");
        }

        // destination is appended to through a raw Object view, so callers must pass a list whose
        // element type matches what transform returns.
        @SuppressWarnings("unchecked")
        ArrayList<Object> complex = (ArrayList<Object>) destination;
        SchemaEncoder adapter = new SchemaEncoder(input, true, pieceDefinition);

        while (reader.hasMore(adapter.getDecodedLength())) {
            complex.add(adapter.transform(piece));
        }

        reader.finish(adapter.getDecodedLength());
    }

    /**
     * Differs from decodeArray: byte pieces take the byte-string path only when the definition
     * length is 0, 2, 3 or 4. Other lengths, and all other pieces, are added one by one through
     * destination.addValue, and a non-zero return aborts with an IOException.
     */
    public static void decodeElementArray(
            BerInput input,
            ElementContainer destination,
            int tagType,
            AttributeDefinition pieceDefinition,
            BerUtil.ReadState state
    ) throws IOException {
        Object piece = pieceDefinition.getDefaultValue();
        if (destination == null) {
            throw new IllegalArgumentException("Decoding null array");
        }

        if (piece instanceof Byte) {
            switch (pieceDefinition.getLength()) {
                case 0:
                case 2:
                case 3:
                case 4:
                    decodeByteList(input, (ArrayList<Byte>) destination.getValues(), tagType,
                            pieceDefinition.getLength(), pieceDefinition.isRepeated(), state);
                    return;
                default:
                    break;
            }
        }

        ContainerReader reader = new ContainerReader(input, state);
        if (reader.readHeader(tagType) != 0) {
            throw new IOException("Bad tagtype for array");
        }

        SchemaEncoder adapter = new SchemaEncoder(input, true, pieceDefinition);

        while (reader.hasMore(adapter.getDecodedLength())) {
            if (destination.addValue(adapter) != 0) {
                throw new IOException("Failed to decode array element: " + pieceDefinition.name());
            }
        }

        reader.finish(adapter.getDecodedLength());
    }

    /**
     * Accepts only tagType 32. Returns -1 for nil: a zero length, any negative length other than
     * -1, or -1 (indefinite) immediately followed by a zero byte, the end-of-contents marker.
     * Otherwise it reads the inner tag, which must have class 128 and number 0, and returns its
     * constructed type for the caller to decode with. The callers in this class then consume the
     * end-of-contents.
     */
    public static int decodeNillableTag(
            BerInput input,
            int tagType,
            BerUtil.ReadState state
    ) throws IOException {
        if (tagType != 32) {
            throw new IOException("Unexpected tagtype");
        }

        long length = BerUtil.readLength(input, state);
        if (length <= 0 && !(length == -1 && input.peekByte() != 0)) {
            // Element is nil
            return -1;
        }

        int tagClass = BerUtil.readTagClass(input);
        if (tagClass != 128) {
            throw new IOException("Unexpected tagclass");
        }

        int type = BerUtil.readTagConstructed(input);
        int id = BerUtil.readTagNumber(input, state);
        if (id != 0) {
            throw new IOException("Nonzero tag number for nillable");
        }

        return type;
    }

    /**
     * A definite length is skipped in one step and added to state.position. An indefinite length
     * (-1) is allowed only for tagType 32: nested elements are skipped recursively until the next
     * byte is zero, then the end-of-contents is consumed. Example: an indefinite element holding
     * two definite children skips each child's tag and bytes, then the closing marker.
     */
    public static void skipElement(
            BerInput input,
            int tagType,
            BerUtil.ReadState state
    ) throws IOException {
        int length = (int)BerUtil.readLength(input, state);

        if (length != -1) {
            input.skip(length);
            state.position += length;
            return;
        }

        if (tagType != 32) {
            throw new IOException("Bad tag type for skip");
        }

        // Indefinite length: skip nested elements until the end-of-contents marker
        boolean hasMore = input.peekByte() != 0;
        while (hasMore) {
            int type = BerUtil.readTagConstructed(input);
            BerUtil.readTagNumber(input, state);

            skipElement(input, type, state);
            hasMore = input.peekByte() != 0;
        }

        BerUtil.isEndOfContents(input, state);
    }

    /**
     * Reads one length-prefixed byte string into destination with one readByte call per byte; a
     * length of zero or below adds nothing, and unsigned is forwarded to each readByte.
     */
    private static void decodeByteList(
            BerInput input,
            ArrayList<Byte> destination,
            int tagType,
            int elementLength,
            boolean unsigned,
            BerUtil.ReadState state
    ) throws IOException {
        if (tagType != 0) {
            throw new IOException("Bad tag for byte array");
        }

        long length = BerUtil.readLength(input, state);

        for (long i = 0; i < length; ++i) {
            byte b = BerUtil.readByte(input, state, unsigned);
            destination.add(Byte.valueOf(b));
        }
    }

    /**
     * Reads one selection tag, which must have class 128. A known id is selected before decoding,
     * so destination.decode writes into the chosen alternative; an unknown id is skipped and
     * select is never called.
     */
    private static void decodeChoiceSelection(
            BerInput input,
            Choice destination,
            BerUtil.ReadState outerState
    ) throws IOException {
        int clazz = BerUtil.readTagClass(input);
        if (clazz != 128) {
            throw new IOException("Bad tagclass for choice");
        }

        int type = BerUtil.readTagConstructed(input);
        int id = BerUtil.readTagNumber(input, outerState);

        if (destination.getElementInfo(id) != null) {
            DecoderImpl decoder = new DecoderImpl(input);
            decoder.setFlags(type);

            if (destination.select(id) != 0) {
                throw new IOException("Could not make selection for choice");
            }

            if (destination.decode(decoder) != 0) {
                throw new IOException("Error manipulating choice");
            }

            outerState.position += decoder.getPosition();
        } else {
            skipElement(input, type, outerState);
        }
    }
}
