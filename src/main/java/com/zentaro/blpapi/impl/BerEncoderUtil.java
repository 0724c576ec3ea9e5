/*
 * Static helpers that write values into a ChunkedByteOutput as tag-length-value elements through
 * BerUtil. Primitive helpers write one tag with form 0 followed by the value. Sequences, choices,
 * arrays and lists open a tag with form 32 and an indefinite length, let a ValueEncoder or
 * BerEncoder write the contents, and close with end-of-contents. The Nullable variants sit in
 * front of the plain ones and choose between an outer wrapper, a bare value or nothing. A return
 * of 0 means written; -1 comes only from null arrays or lists and from sequence or choice encodes
 * whose status is non-zero.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Datetime;

import java.io.IOException;
import java.util.ArrayList;

final class BerEncoderUtil {
    /**
     * When option bit 0x80000 is set, an outer form-32 element with the caller's tag number and an
     * indefinite length is always written. A non-null value goes inside it with the same tag class
     * but tag number 0, and a null value leaves the wrapper empty: tag, indefinite length,
     * end-of-contents. When the bit is clear, a null value writes nothing and returns 0, and a
     * non-null value is written directly under the caller's tag number. The Nullable methods below
     * follow the same pattern for their own types.
     */
    public static int encodeNullableBoolean(ChunkedByteOutput writer, Boolean obj, int tagClass, int tagNumber, int elementOptions) throws IOException {
        int ret = 0;
        if ((elementOptions & 0x80000) != 0) {
            BerUtil.writeTag(writer, tagClass, 32, tagNumber);
            BerUtil.writeIndefiniteLength(writer);
            if (obj != null) {
                ret =  encodeBoolean(writer, obj.booleanValue(), tagClass, 0, elementOptions);
            }
            BerUtil.writeEndOfContents(writer);
        }
        else if (obj != null) {
            ret = encodeBoolean(writer, obj.booleanValue(), tagClass, tagNumber, elementOptions);
        }
        return ret;
    }
    
    /**
     * Same wrapper rule as encodeNullableBoolean. isBigEndianEncoding reaches only the inner value
     * write, never the wrapper.
     */
    public static int encodeNullableByte(ChunkedByteOutput writer, Byte obj, int tagClass, int tagNumber, int elementOptions, boolean isBigEndianEncoding) throws IOException {
        int ret = 0;
        if ((elementOptions & 0x80000) != 0) {
            BerUtil.writeTag(writer, tagClass, 32, tagNumber);
            BerUtil.writeIndefiniteLength(writer);
            if (obj != null) {
                ret =  encodeByte(writer, obj.byteValue(), tagClass, 0, elementOptions, isBigEndianEncoding);
            }
            BerUtil.writeEndOfContents(writer);
        }
        else if (obj != null) {
            ret = encodeByte(writer, obj.byteValue(), tagClass, tagNumber, elementOptions, isBigEndianEncoding);
        }
        return ret;
    }
    
    /**
     * Example: with the bit set and obj 7, the output is tag(tagClass, 32, tagNumber), indefinite
     * length, tag(tagClass, 0, 0) with the int, then end-of-contents. With obj null and the bit
     * clear, the writer is left untouched.
     */
    public static int encodeNullableInt(ChunkedByteOutput writer, Integer obj, int tagClass, int tagNumber, int elementOptions, boolean isBigEndianEncoding) throws IOException {
        int ret = 0;
        if ((elementOptions & 0x80000) != 0) {
            BerUtil.writeTag(writer, tagClass, 32, tagNumber);
            BerUtil.writeIndefiniteLength(writer);
            if (obj != null) {
                ret =  encodeInt(writer, obj.intValue(), tagClass, 0, elementOptions, isBigEndianEncoding);
            }
            BerUtil.writeEndOfContents(writer);
        }
        else if (obj != null) {
            ret = encodeInt(writer, obj.intValue(), tagClass, tagNumber, elementOptions, isBigEndianEncoding);
        }
        return ret;
    }
    
    public static int encodeNullableLong(ChunkedByteOutput writer, Long obj, int tagClass, int tagNumber, int elementOptions, boolean isBigEndianEncoding) throws IOException {
        int ret = 0;
        if ((elementOptions & 0x80000) != 0) {
            BerUtil.writeTag(writer, tagClass, 32, tagNumber);
            BerUtil.writeIndefiniteLength(writer);
            if (obj != null) {
                ret =  encodeLong(writer, obj.longValue(), tagClass, 0, elementOptions, isBigEndianEncoding);
            }
            BerUtil.writeEndOfContents(writer);
        }
        else if (obj != null) {
            ret = encodeLong(writer, obj.longValue(), tagClass, tagNumber, elementOptions, isBigEndianEncoding);
        }
        return ret;
    }
    
    public static int encodeNullableFloat(ChunkedByteOutput writer, Float obj, int tagClass, int tagNumber, int elementOptions) throws IOException {
        int ret = 0;
        if ((elementOptions & 0x80000) != 0) {
            BerUtil.writeTag(writer, tagClass, 32, tagNumber);
            BerUtil.writeIndefiniteLength(writer);
            if (obj != null) {
                ret =  encodeFloat(writer, obj.floatValue(), tagClass, 0, elementOptions);
            }
            BerUtil.writeEndOfContents(writer);
        }
        else if (obj != null) {
            ret = encodeFloat(writer, obj.floatValue(), tagClass, tagNumber, elementOptions);
        }
        return ret;
    }
    
    public static int encodeNullableDouble(ChunkedByteOutput writer, Double obj, int tagClass, int tagNumber, int elementOptions) throws IOException {
        int ret = 0;
        if ((elementOptions & 0x80000) != 0) {
            BerUtil.writeTag(writer, tagClass, 32, tagNumber);
            BerUtil.writeIndefiniteLength(writer);
            if (obj != null) {
                ret =  encodeDouble(writer, obj.doubleValue(), tagClass, 0, elementOptions);
            }
            BerUtil.writeEndOfContents(writer);
        }
        else if (obj != null) {
            ret = encodeDouble(writer, obj.doubleValue(), tagClass, tagNumber, elementOptions);
        }
        return ret;
    }
    
    public static int encodeNullableString(ChunkedByteOutput writer, String obj, int tagClass, int tagNumber, int elementOptions) throws IOException {
        int ret = 0;
        if ((elementOptions & 0x80000) != 0) {
            BerUtil.writeTag(writer, tagClass, 32, tagNumber);
            BerUtil.writeIndefiniteLength(writer);
            if (obj != null) {
                ret =  encodeString(writer, obj, tagClass, 0, elementOptions);
            }
            BerUtil.writeEndOfContents(writer);
        }
        else if (obj != null) {
            ret = encodeString(writer, obj, tagClass, tagNumber, elementOptions);
        }
        return ret;
    }
    
    /**
     * Here ret can be -1 when the sequence's own encode reports a non-zero status. The outer
     * wrapper's end-of-contents is still written afterwards.
     */
    public static int encodeNullableSequence(ChunkedByteOutput writer, Attributes2 obj, int tagClass, int tagNumber, int elementOptions) throws IOException {
        int ret = 0;
        if ((elementOptions & 0x80000) != 0) {
            BerUtil.writeTag(writer, tagClass, 32, tagNumber);
            BerUtil.writeIndefiniteLength(writer);
            if (obj != null) {
                ret =  encodeSequence(writer, obj, tagClass, 0, elementOptions);
            }
            BerUtil.writeEndOfContents(writer);
        }
        else if (obj != null) {
            ret = encodeSequence(writer, obj, tagClass, tagNumber, elementOptions);
        }
        return ret;
    }
    
    /**
     * As with sequences, a -1 from encodeChoice is passed back, and the outer wrapper is still
     * closed.
     */
    public static int encodeNullableChoice(ChunkedByteOutput writer, Choice obj, int tagClass, int tagNumber, int elementOptions) throws IOException {
        int ret = 0;
        if ((elementOptions & 0x80000) != 0) {
            BerUtil.writeTag(writer, tagClass, 32, tagNumber);
            BerUtil.writeIndefiniteLength(writer);
            if (obj != null) {
                ret =  encodeChoice(writer, obj, tagClass, 0, elementOptions);
            }
            BerUtil.writeEndOfContents(writer);
        }
        else if (obj != null) {
            ret = encodeChoice(writer, obj, tagClass, tagNumber, elementOptions);
        }
        return ret;
    }
    
    /**
     * timestampType is passed through unchanged, so an unsupported kind throws from encodeDatetime
     * after any wrapper tag has been written.
     */
    public static int encodeNullableDatetime(ChunkedByteOutput writer, Datetime obj, int tagClass, int tagNumber, int elementOptions, Timestamp timestampType) throws IOException {
        int ret = 0;
        if ((elementOptions & 0x80000) != 0) {
            BerUtil.writeTag(writer, tagClass, 32, tagNumber);
            BerUtil.writeIndefiniteLength(writer);
            if (obj != null) {
                ret =  encodeDatetime(writer, obj, tagClass, 0, elementOptions, timestampType);
            }
            BerUtil.writeEndOfContents(writer);
        }
        else if (obj != null) {
            ret = encodeDatetime(writer, obj, tagClass, tagNumber, elementOptions, timestampType);
        }
        return ret;
    }
    
    /**
     * Each primitive helper writes one form-0 tag and then the value as BerUtil formats it. It
     * returns 0 unless the writer throws IOException.
     */
    public static int encodeBoolean(ChunkedByteOutput ostream, boolean obj, int tagClass, int tagNumber,
            int elementOptions) throws IOException {
        BerUtil.writeTag(ostream, tagClass, 0, tagNumber);
        BerUtil.writeBoolean(ostream, obj);
        return 0;
    }
    
    public static int encodeByte(ChunkedByteOutput ostream, byte obj, int tagClass, int tagNumber,
            int elementOptions, boolean isBigEndianEncoding) throws IOException {
        BerUtil.writeTag(ostream, tagClass, 0, tagNumber);
        BerUtil.writeByte(ostream, obj, isBigEndianEncoding);
        return 0;
    }
    
    public static int encodeByteArray(ChunkedByteOutput writer, byte[] obj, int tagClass, int tagNumber,
            int elementOptions) throws IOException {
        // The null check runs before anything is written, so a null array leaves the output
        // unchanged.
        if (obj == null) {
            throw new IOException("Error encoding: Null byte array");
        }
        BerUtil.writeTag(writer, tagClass, 0, tagNumber);
        // The length is the array's byte count, and the raw bytes follow it.
        BerUtil.writeLength(writer, obj.length);
        writer.writeBytes(obj);
        return 0;
    }
    
    public static int encodeShort(ChunkedByteOutput ostream, short obj, int tagClass,
            int tagNumber, int elementOptions, boolean isBigEndianEncoding) throws IOException {
        BerUtil.writeTag(ostream, tagClass, 0, tagNumber);
        BerUtil.writeShort(ostream, obj, isBigEndianEncoding);
        return 0;
    }
    
    public static int encodeInt(ChunkedByteOutput ostream, int obj, int tagClass, int tagNumber,
            int elementOptions, boolean isBigEndianEncoding) throws IOException {
        BerUtil.writeTag(ostream, tagClass, 0, tagNumber);
        BerUtil.writeInt(ostream, obj, isBigEndianEncoding);
        return 0;
    }
    
    public static int encodeLong(ChunkedByteOutput ostream, long obj, int tagClass, int tagNumber,
            int elementOptions, boolean isBigEndianEncoding) throws IOException {
        BerUtil.writeTag(ostream, tagClass, 0, tagNumber);
        BerUtil.writeLong(ostream, obj, isBigEndianEncoding);
        return 0;
    }
    
    public static int encodeFloat(ChunkedByteOutput ostream, float obj, int tagClass,
            int tagNumber, int elementOptions) throws IOException {
        BerUtil.writeTag(ostream, tagClass, 0, tagNumber);
        BerUtil.writeFloat(ostream, obj);
        return 0;
    }
    
    public static int encodeDouble(ChunkedByteOutput ostream, double obj, int tagClass,
            int tagNumber, int elementOptions) throws IOException {
        BerUtil.writeTag(ostream, tagClass, 0, tagNumber);
        BerUtil.writeDouble(ostream, obj);
        return 0;
    }
    
    public static int encodeString(ChunkedByteOutput ostream, String obj, int tagClass, int tagNumber,
            int elementOptions) throws IOException {
        BerUtil.writeTag(ostream, tagClass, 0, tagNumber);
        BerUtil.writeString(ostream, obj);
        return 0;
    }
    public static int encodeArray(ChunkedByteOutput writer, ArrayList<?> obj, int tagClass,
            AttributeDefinition elementDef) throws IOException {
        // The tag number comes from the element definition's id, not from a parameter.
        int tagNumber = elementDef.id();
        if (obj == null) {
            // A null list writes nothing and returns -1 instead of throwing.
            return -1;
        }
        
        // byte arrays of these element kinds are written as a single primitive value
        if (obj.size() > 0 && obj.get(0) instanceof Byte) {
            // Only the first element's type is checked. Example: the Bytes [1, 2, 3] with
            // getLength() 2 become one form-0 element with length 3 and three bytes. The same list
            // with getLength() 1 falls through to the wrapper below, and each Byte goes to the
            // BerEncoder.
            switch (elementDef.getLength()) {
                case 0:
                case 2:
                case 3:
                case 4:
                    return encodeByteList(writer, (ArrayList<Byte>)obj, tagClass, tagNumber, elementDef.getLength());
                default:
                    break;
            }
        }
        
        
        // An empty list also takes this path and produces just the tag, the indefinite length and
        // the end-of-contents.
        BerUtil.writeTag(writer, tagClass, 32, tagNumber);
        BerUtil.writeIndefiniteLength(writer);
        BerEncoder encoder = new BerEncoder(writer, elementDef);
        for (int i = 0, len = obj.size(); i < len; i++) {
            Object o = obj.get(i);
            // A null element stops the encode with an IOException. By then the wrapper and the
            // elements before it are already in the writer.
            if (o == null) {
                throw new IOException("Null element in array");
            }
            // Elements are written in list order through the one encoder built from elementDef.
            encoder.computeSize(o);
        }
        BerUtil.writeEndOfContents(writer);
        return 0;
    }
    /**
     * Unlike encodeArray, any list whose first value is a Byte becomes a byte list whatever
     * elementDef.getLength() is. That length is passed on only as the options argument.
     */
    public static int encodeList(ChunkedByteOutput writer, ElementContainer obj, int tagClass,
            AttributeDefinition elementDef) throws IOException {
        int tagNumber = elementDef.id();
        if (obj == null) {
            return -1;
        }
        // getValues is read only for the Byte check. The elements themselves are written by
        // obj.encodeValues between the wrapper's start and end.
        ArrayList<?> l = obj.getValues();
        if (l.size() > 0 && l.get(0) instanceof Byte)
            return encodeByteList(writer, (ArrayList<Byte>) l, tagClass, tagNumber, elementDef.getLength());
        
        BerUtil.writeTag(writer, tagClass, 32, tagNumber);
        BerUtil.writeIndefiniteLength(writer);
        obj.encodeValues(new BerEncoder(writer, elementDef));
        BerUtil.writeEndOfContents(writer);
        return 0;
    }
    
    public static int encodeSequence(ChunkedByteOutput writer, Attributes2 obj, int tagClass, int tagNumber,
            int elementOptions) throws IOException {
        // The attributes go through a ValueEncoder built with 128, the same value encodeChoice
        // uses.
        ValueEncoder encoder = new ValueEncoder(writer, 128);
        BerUtil.writeTag(writer, tagClass, 32, tagNumber);
        BerUtil.writeIndefiniteLength(writer);
        int status = obj.encode(encoder);
        if (status != 0) {
            return -1;
        }
        BerUtil.writeEndOfContents(writer);
        return 0;
    }
    
    public static int encodeChoice(ChunkedByteOutput ostream, Choice obj, int tagClass, int tagNumber, int elementOptions) throws IOException {
        int status;
        BerUtil.writeTag(ostream, tagClass, 32, tagNumber);
        BerUtil.writeIndefiniteLength(ostream);
        
        // With option bit 0x10000 set, the inner element (tag class 128, tag number 0) is left
        // out, and the selected alternative sits directly inside the outer wrapper.
        boolean skipWrapperElement = (elementOptions & 0x10000) != 0;
        if (!skipWrapperElement) {
            BerUtil.writeTag(ostream, 128, 32, 0);
            BerUtil.writeIndefiniteLength(ostream);
        }
        
        // nothing is written for an unselected choice
        if(obj.getSelectionId() != -1) {
            ValueEncoder valueEncoder = new ValueEncoder(ostream, 128);
            status = obj.encode(valueEncoder);
            if (status != 0) {
                return -1;
            }
        }
        // Example for an unselected choice with the bit clear: outer tag, indefinite length, inner
        // tag, indefinite length, end-of-contents, end-of-contents.
        if (!skipWrapperElement) {
            BerUtil.writeEndOfContents(ostream);
        }
        BerUtil.writeEndOfContents(ostream);
        return 0;
    }
    public static int encodeDatetime(ChunkedByteOutput writer, Datetime obj, int tagClass,
            int tagNumber, int elementOptions, Timestamp timestampType) throws IOException {
        // The tag is written before the type check, so for an unsupported or null timestampType
        // the IOException comes after the tag is already in the writer.
        BerUtil.writeTag(writer, tagClass, 0, tagNumber);
        String s = null;
        
        // Timestamp values are compared by identity. Each kind picks its own DatetimeParser
        // formatter, and the text is then written as a string.
        if (timestampType == Timestamp.DATE_TIME)
            s = DatetimeParser.formatDatetime(obj);
        else if (timestampType == Timestamp.DATE)
            s = DatetimeParser.formatDate(obj);
        else if (timestampType == Timestamp.TIME)
            s = DatetimeParser.formatTime(obj);
        else {
            throw new IOException("Unsupported datetime type");
        }
        BerUtil.writeString(writer, s);
        return 0;
    }
    
    /**
     * Writes a form-0 tag, then the element count as the length, then each byte with
     * isBigEndianEncoding false.
     */
    private static int encodeByteList(ChunkedByteOutput ostream, ArrayList<Byte> obj, int tagClass, int tagNumber,
            int elementOptions) throws IOException {
        BerUtil.writeTag(ostream, tagClass, 0, tagNumber);
        BerUtil.writeLength(ostream, obj.size());
        for (int i = 0; i < obj.size(); i++) {
            // Each Byte is unboxed here, so a null entry throws NullPointerException.
            BerUtil.writeByte(ostream, obj.get(i), false);
        }
        return 0;
    }
}
