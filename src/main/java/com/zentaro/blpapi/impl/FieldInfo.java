/*
 * Reads and writes the header that precedes each encoded field. The first short holds the type in
 * bits 11–15, a smart-length flag in bit 9 and the low 9 bits of the total length; the second
 * short holds the field id. When smart length is set, an extra int carries the higher length bits
 * plus a flag bit marking a null field. writeFieldHeader and writeNullField set this state and
 * then call write, while read fills it from a stream for the getters.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;

public final class FieldInfo
{
    /**
     * bufferSize is the payload only; totalLength adds the header size chosen below. The boundary
     * case is 506 bytes: 510 still fits in 9 bits, so it keeps the 4-byte header.
     */
    public void writeFieldHeader(ChunkedByteOutput stream, byte type,
            int fieldId, int bufferSize) throws IOException
    {
        this.type = type;
        this.fieldId = fieldId;
        this.dataLength = bufferSize;
        this.flagged = false;

        // Data under 508 bytes (total fits in 9 bits) uses the 4-byte header: 100 gives
        // totalLength 104. Longer data uses 8 bytes: 600 gives 608.
        final int headerPartSize = ((this.dataLength + 4) & dataLengthMask) == 0 ? 4 : 8;
        this.totalLength = headerPartSize + this.dataLength;

        write(stream);
    }

    /**
     * Setting flagged forces write to use the 8-byte form, so a null field always has totalLength
     * 8, dataLength 0, and isEmpty returns true.
     */
    public void writeNullField(ChunkedByteOutput stream, byte type, int fieldId) throws IOException
    {
        this.type = type;
        this.fieldId = fieldId;
        this.dataLength = 0;
        this.flagged = true;
        this.totalLength = 8;

        write(stream);
    }

    public FieldInfo()
    {
        reset();
    }

    public void reset()
    {
        type = (byte) -1;
        totalLength = 0;
        dataLength = 0;
        flagged = false;
    }

    /**
     * Without smart length, totalLength is the low 9 bits and 4 header bytes are subtracted. With
     * it, the following int supplies the high bits and 8 header bytes are subtracted.
     */
    public void read(BerInput stream) throws IOException
    {
        short field = stream.readShort();
        fieldId = ByteCodec.unsignedShortToInt(stream.readShort());

        type = (byte) ((field & typeMask) >>> typeShift);
        boolean smartLength = (field & smartLengthMask) != 0;

        if (smartLength) {
            // Masks off the type and smart bit, leaving only the low 9 length bits.
            short lengthLow = (short) (field & lengthMask);
            int lengthHigh = stream.readInt();
            totalLength = ((lengthHigh & lengthHighMask) << lengthHighShift)
                    | lengthLow;
            dataLength = totalLength - 8;
            if ((lengthHigh & flaggedMask) != 0) {
                flagged = true;
            }
        }
        else {
            totalLength = field & lengthMask;
            dataLength = totalLength - 4;
        }
        // Catches a total smaller than its own header, such as a plain-form length of 2.
        if (dataLength < 0) {
            throw new IOException("Bad data length for smart field");
        }
    }

    /**
     * For example, totalLength 608 writes 96 in the low 9 bits, sets the smart bit, and writes 1
     * as the high int, because 608 >> 9 = 1 and (1 << 9) | 96 = 608.
     */
    public void write(ChunkedByteOutput stream) throws IOException
    {
        short lengthLow = (short) (totalLength & lengthMask);
        // The long form is needed whenever the total exceeds 9 bits or the field must carry the
        // null flag, which exists only in the extra int.
        boolean smartLength = (totalLength & dataLengthMask) != 0 || flagged;

        if (smartLength) {
            lengthLow |= smartLengthMask;
        }

        short field = (short) (lengthLow | (type << typeShift));

        stream.writeShort(field);
        stream.writeShort(fieldId);

        if (smartLength) {
            stream.writeInt((totalLength >> lengthHighShift)
                    | (flagged ? flaggedMask : 0));
        }
    }

    public int length()
    {
        return totalLength;
    }

    public int getDataLength()
    {
        return dataLength;
    }

    public byte getWireType()
    {
        return type;
    }

    public int getFieldId()
    {
        return fieldId;
    }

    public boolean isEmpty()
    {
        return flagged;
    }

    private byte type;
    private int fieldId;
    private int totalLength;
    private int dataLength;
    /**
     * True only for a field written or read as null.
     */
    private boolean flagged;

    private static final int typeMask       = 0xF800;
    private static final int smartLengthMask= 0x0200;
    private static final int lengthMask     = 0x01FF;
    private static final int dataLengthMask = 0xFFFFFE00;
    private static final int lengthHighMask = 0x007FFFFF; // No top bit allowed here
    private static final int flaggedMask    = 0x00800000;
    private static final int lengthHighShift= 9;
    private static final int typeShift      = 11;
}
