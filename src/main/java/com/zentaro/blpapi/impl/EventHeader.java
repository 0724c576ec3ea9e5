package com.zentaro.blpapi.impl;

import java.io.IOException;

/* Header of an event packet, read in network order:
   64-bit timestamp, 32-bit sequence number, a control byte carrying the
   type in its high bits, then the length in 4-byte words and an offset.
   Bit 0x1 of the control byte selects the extended layout, bit 0x4 adds
   a flags word followed by the optional fields that the flags select.
 */
public final class EventHeader {

    private long timestamp;
    private int sequenceNumber;
    private byte type;
    private boolean extended;
    private int lengthWords;
    private int extendedOffset;
    private int flags;
    private int optionalField1;
    private int optionalField2;
    private int optionalField3;
    private int optionalField4;
    private int headerSize;  // bytes in this header
    private int payloadSize; // bytes following this header
    private byte subtype;

    /* Initializes the Event Header */
    public EventHeader() {
        reset();
    }

    /* Initializes the Event Header */
    public void reset() {
        // Does not touch flags, headerSize, payloadSize or optional fields 2 to 4. readFrom always
        // rewrites headerSize and payloadSize.
        this.timestamp = 0;
        this.sequenceNumber = 0;
        this.type = 0;
        this.extended = false;
        this.lengthWords = 0;
        this.extendedOffset = 0;
        this.optionalField1 = -1;
        this.subtype = 0;
    }

    /* Returns the 64-bit long timestamp */
    public long getTimestamp() {
        return timestamp;
    }

    /* Returns the tick time in seconds, carried in the first optional field (flag 0x10) */
    public int getTimeSeconds() {
        return optionalField1;
    }

    /* Returns the sequence number */
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    /* Returns the event type */
    public byte getType() {
        return type;
    }

    /* get size of the header without the header extensions */
    public int getBaseHeaderSize() {
        // 8 + 4 + 1 + 1 + 2 = 16 bytes. The extended form reads 4 more bytes, giving 20.
        return this.extended? 20 : 16;
    }

    /* get full length of the packet, bytes */
    public int length() {
        return this.lengthWords * 4;
    }

    /* Returns the bytes in this header, extensions included */
    public int headerSize() {
        return this.headerSize;
    }

    /* Returns number of bytes of payload */
    public int getPayloadSize() {
        return this.payloadSize;
    }

    /* Returns the offset read from the header */
    public int getExtendedOffset()  {
        return this.extendedOffset;
    }
    
    /* Returns subtype if defined, otherwise 0 */
    public int getSubtype() {
        return this.subtype;
    }

    /* Reads the header from the input stream. */
    public void readFrom(BerInput in) throws IOException {
        this.timestamp = in.readLong();                             // 8 bytes
        this.sequenceNumber = in.readInt();                         // 4 bytes
        int controlByte = in.readByte();
        // The type is the high nibble. For example, control byte 0x35 gives type 3 with bit 0x1
        // (extended) and bit 0x4 (flags) both set.
        this.type = (byte)((controlByte & 0xf0) >>> 4);             // 1 byte
        if ((controlByte & 0x1) != 0) {
            this.extended = true;
            short lenLow = ByteCodec.unsignedByteToShort(in.readByte());
            int offsetLow = ByteCodec.unsignedShortToInt(in.readShort());
            int lenHigh = ByteCodec.unsignedShortToInt(in.readShort());
            int offsetHigh = ByteCodec.unsignedShortToInt(in.readShort());
            // The length has 24 bits: lenHigh 0x0001 with lenLow 0x02 gives 258 words, which is
            // 1032 bytes. The offset has 32 bits: high << 16 | low.
            this.lengthWords = lenHigh << 8 | lenLow;
            this.extendedOffset = offsetHigh << 16 | offsetLow;
            this.headerSize = 20;
        }
        else  {
            this.extended = false;
            // A one-byte length caps this form at 255 words, which is 1020 bytes.
            this.lengthWords = ByteCodec.unsignedByteToShort(in.readByte());
            this.extendedOffset = ByteCodec.unsignedShortToInt(in.readShort());
            this.headerSize = 16;
        }

        // The flags word adds 4 bytes and each optional field adds 4 more, so the largest header
        // is 20 + 4 + 16 = 40 bytes.
        if ((controlByte & 0x4) != 0)  {
            // there are optional fields, get flags
            this.headerSize += 4;
            this.flags = in.readInt();
            // subtype is held in bits 8-9 of flags
            this.subtype = (byte)((this.flags & 0x300) >> 8);

            if ((this.flags & 0x10) != 0)  {
                this.headerSize += 4;
                this.optionalField1 = in.readInt();
            }
            if ((this.flags & 0x20) != 0)  {
                this.headerSize += 4;
                this.optionalField2 = in.readInt();
            }
            if ((this.flags & 0x40) != 0)  {
                this.headerSize += 4;
                this.optionalField3 = in.readInt();
            }
            if ((this.flags & 0x80) != 0)  {
                this.headerSize += 4;
                this.optionalField4 = in.readInt();
            }
        }

        // For example, 10 words with a 16-byte header leaves 40 - 16 = 24 bytes of payload.
        this.payloadSize = (this.lengthWords * 4) - this.headerSize;
        assert(this.payloadSize >= 0);
    }
}
