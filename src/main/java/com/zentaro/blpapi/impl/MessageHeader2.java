package com.zentaro.blpapi.impl;

import java.io.IOException;

/**
 * The fixed V1 prolog, 5 words, in network order:
 * <pre>
 *  0  u8   version (1)
 *  1  u8   flags (bit 0: partial, more to follow)
 *  2  u8   payload type (bits 0-3), extended flag (0x40), fragment flag (0x80)
 *  3  u8   qualifier: words of the value that follows the prolog (bits 0-3)
 *  4  u32  total length in bytes, prolog to the end of the padding
 *  8  u16  message type
 * 10  u16  header words: prolog, value and option words
 * 12  u32  sequence number (the service code)
 * 16  u32  payload length in bytes
 * </pre>
 * The payload is padded with zero bytes to a word boundary; the padding is not on the wire but
 * follows from the payload length. setSequenceNumber and setTimestamp both set the payload length.
 */
public class MessageHeader2 {
    /**
     * Five words are 20 bytes: the prolog with no value words.
     */
    public static final short MIN_HEADER_WORDS = 5;

    private short version;
    private short flags;
    private EncodingType payloadType = EncodingType.STRUCT;
    private boolean extendedFlag;
    private boolean fragmentFlag;
    private byte qualifier;
    private long totalLength;
    private int messageType;
    private int headerWords;
    private long sequenceNumber;
    private long payloadLength;

    public MessageHeader2() {
        this(ProtocolMessage.DEFAULT_VERSION, MIN_HEADER_WORDS, 0, 0L);
    }

    public MessageHeader2(short version, short headerWords, int messageType, long sequenceNumber) {
        this.version = version;
        this.headerWords = headerWords;
        this.messageType = messageType;
        this.sequenceNumber = sequenceNumber;
        // The starting total covers the header words only, since the payload length starts at 0.
        // For example, 5 words give 20 bytes.
        this.totalLength = headerWords * 4;
    }

    public int getMessageType() {
        return messageType;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public int getHeaderWords() {
        return headerWords;
    }

    public short getMinHeaderWords() {
        return MIN_HEADER_WORDS;
    }

    public long getPayloadLength() {
        return payloadLength;
    }

    public int getPadding() {
        // Bytes to the next word boundary: a payload of 5 gives 3, 6 gives 2 and 8 gives 0.
        return (int) ((4 - payloadLength % 4) % 4);
    }

    public EncodingType getPayloadType() {
        return payloadType;
    }

    public short getFlags() {
        return flags;
    }

    public boolean isFirstFragment() {
        return (flags & 1) != 0;
    }

    public byte getQualifier() {
        return qualifier;
    }

    public void setHeaderWords(int headerWords) {
        this.headerWords = headerWords;
    }

    public void setTotalLength(long totalLength) {
        this.totalLength = totalLength;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public void setTimestamp(long payloadLength) {
        setSequenceNumber(payloadLength);
    }

    /**
     * Sets the payload length and moves the total length with it, padding included.
     */
    public void setSequenceNumber(long payloadLength) {
        // The old payload and its padding come off before the field changes, because getPadding
        // reads the current field. For example, a 20-byte header with a payload of 5 has a total
        // of 28; setting 8 gives 28 - (5 + 3) + (8 + 0) = 28.
        totalLength -= this.payloadLength + getPadding();
        this.payloadLength = ByteCodec.checkUnsignedInt(payloadLength);
        totalLength += this.payloadLength + getPadding();
    }

    public void setPayloadType(EncodingType payloadType) {
        this.payloadType = payloadType;
    }

    public void setFlags(short flags) {
        this.flags = flags;
    }

    public void setExtendedFlag(boolean extendedFlag) {
        this.extendedFlag = extendedFlag;
    }

    public void setFragmentFlag(boolean fragmentFlag) {
        this.fragmentFlag = fragmentFlag;
    }

    /**
     * The value words count in the header words, so both they and the total length follow a change.
     */
    public void setQualifier(byte qualifier) {
        // The delta may be negative. Going from 0 to 2 adds 2 words and 8 bytes; going from 2 to 1
        // removes 1 word and 4 bytes.
        int delta = qualifier - this.qualifier;
        this.qualifier = qualifier;
        headerWords += delta;
        totalLength += delta * 4;
    }

    public void writeTo(ChunkedByteOutput out) throws IOException {
        out.writeByte(version);
        out.writeByte(flags);
        // Only the low 4 bits of the type value are sent, and they share the byte with the two
        // flags.
        out.writeByte((payloadType.getValue() & 0x0F) | (extendedFlag ? 0x40 : 0) | (fragmentFlag ? 0x80 : 0));
        // Only the low 4 bits go on the wire, so at most 15 value words can be sent.
        out.writeByte(qualifier & 0x0F);
        out.writeInt(ByteCodec.toUnsignedInt(totalLength));
        out.writeShort(messageType);
        out.writeShort(headerWords);
        out.writeInt(ByteCodec.toUnsignedInt(sequenceNumber));
        out.writeInt(ByteCodec.toUnsignedInt(payloadLength));
    }

    /**
     * Fields are taken as sent, and no length is recomputed. Each unsigned field is widened so
     * that values above the signed range stay positive.
     */
    public void readFrom(BerInput in) throws IOException {
        version = ByteCodec.unsignedByteToShort(in.readByte());
        flags = ByteCodec.unsignedByteToShort(in.readByte());
        int typeByte = in.readByte();
        payloadType = EncodingType.fromValue(typeByte & 0x0F);
        extendedFlag = (typeByte & 0x40) != 0;
        fragmentFlag = (typeByte & 0x80) != 0;
        qualifier = (byte) (in.readByte() & 0x0F);
        totalLength = ByteCodec.unsignedIntToLong(in.readInt());
        messageType = ByteCodec.unsignedShortToInt(in.readShort());
        headerWords = ByteCodec.unsignedShortToInt(in.readShort());
        sequenceNumber = ByteCodec.unsignedIntToLong(in.readInt());
        payloadLength = ByteCodec.unsignedIntToLong(in.readInt());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MessageHeader2)) {
            return false;
        }
        MessageHeader2 other = (MessageHeader2) obj;
        return version == other.version && flags == other.flags
                && payloadType == other.payloadType && extendedFlag == other.extendedFlag
                && fragmentFlag == other.fragmentFlag && qualifier == other.qualifier
                && totalLength == other.totalLength && messageType == other.messageType
                && headerWords == other.headerWords && sequenceNumber == other.sequenceNumber
                && payloadLength == other.payloadLength;
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals compares, so equal headers hash alike.
        return (int) (messageType * 31 + totalLength);
    }

    @Override
    public String toString() {
        return "Version: " + version + " Flags: " + flags + " PayloadType: " + payloadType
                + " Qualifier: " + qualifier + " TotalLength: " + totalLength
                + " MsgType: " + messageType + " HeaderWords: " + headerWords
                + " SVC: " + sequenceNumber + " PayloadLength: " + payloadLength;
    }
}
