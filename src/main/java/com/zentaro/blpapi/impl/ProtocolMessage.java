/*
 * Represents a protocol message made of a header, a value region of 4-byte words, a list of typed
 * fields and raw byte chunks; it can be built and written out, or read back from a BER input. The
 * header's word count and total length are kept in step with the fields: adding or removing a
 * field shifts both by the field's word length. writeTo emits the header, the value bytes, each
 * field in order and then the raw chunks. read rebuilds the header, value bytes and fields, but
 * leaves rawChunks as they were.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public final class ProtocolMessage implements Header {
    /**
     * These defaults are used by the two shorter constructors.
     */
    public static short DEFAULT_VERSION = 1;
    public static short DEFAULT_HEADER_WORDS = 5;

    private MessageHeader2 header;
    private byte[] valueBytes;
    private ArrayList<TypedIdentifier> fields;
    private ArrayList<byte[]> rawChunks;

    public ProtocolMessage() {
        this(DEFAULT_VERSION, DEFAULT_HEADER_WORDS, 0, 0L);
    }

    public ProtocolMessage(int messageType, long sequenceNumber) {
        this(DEFAULT_VERSION, DEFAULT_HEADER_WORDS, messageType, sequenceNumber);
    }

    public ProtocolMessage(short version, short headerWords, int messageType, long sequenceNumber) {
        this.header = new MessageHeader2(version, headerWords, messageType, sequenceNumber);
        // Allocates the 4-byte value region and sets the header qualifier to 1, so getEncodedValue
        // and writeTo have value bytes to work on from the start.
        setEncodedValue(0);
        fields = new ArrayList<TypedIdentifier>();
        rawChunks = new ArrayList<byte[]>();
    }


    /**
     * Each getter below returns whichever header field it calls, whatever the method's own name
     * says. For example, getLength yields the sequence number and getTimestamp the payload length.
     */
    public int getHeaderFlags() {
        return header.getMessageType();
    }

    public long getLength() {
        return header.getSequenceNumber();
    }

    public long getByteLength() {
        return header.getTotalLength();
    }

    public int getWordLength() {
        return header.getHeaderWords();
    }

    public short getFieldCount() {
        return header.getMinHeaderWords();
    }

    public long getTimestamp() {
        return header.getPayloadLength();
    }

    public int getElementCount() {
        return header.getPadding();
    }

    public EncodingType getType() {
        return header.getPayloadType();
    }

    public short getSchemaId() {
        return header.getFlags();
    }

    public boolean isCompressed() {
        return header.isFirstFragment();
    }

    public long getEncodedValue() {
        // ByteBuffer reads the first four value bytes in big-endian order. If read left the value
        // region empty, getInt throws BufferUnderflowException.
        return ByteCodec.unsignedIntToLong(ByteBuffer.wrap(valueBytes).getInt());
    }

    public Iterator<TypedIdentifier> getFields() {
        // Iterates the live field list. Removing through this iterator skips the header
        // bookkeeping that removeByType does by hand.
        return fields.listIterator();
    }

    /**
     * Returns the first BinaryElement whose type matches, or null if there is none. Fields that
     * aren't BinaryElements are skipped.
     */
    public BinaryElement findByType(int type) {
        Iterator<TypedIdentifier> iter = getFields();
        BinaryElement result = null;
        while (iter.hasNext()) {
            TypedIdentifier field = iter.next();
            if (field instanceof BinaryElement) {
                BinaryElement element = (BinaryElement) field;
                if (element.type() == type) {
                    result = element;
                    break;
                }
            }
        }

        return result;
    }

    public void removeByType(int type) {
        Iterator<TypedIdentifier> iter = getFields();
        while (iter.hasNext()) {
            TypedIdentifier field = iter.next();
            if (field instanceof BinaryElement) {
                BinaryElement element = (BinaryElement) field;
                if (element.type() == type) {
                    // getNextId serves as the field's length in words, as in addField and read.
                    // Removing a 3-word field takes 3 from the header words and 12 from the total
                    // length.
                    int wordLength = element.getNextId();
                    header.setHeaderWords(header.getHeaderWords() - wordLength);
                    header.setTotalLength(header.getTotalLength() - wordLength * 4);
                    // Only the first matching field is removed.
                    iter.remove();
                    break;
                }
            }

        }

    }

    public void writeTo(ChunkedByteOutput out) throws IOException {
        header.writeTo(out);
        out.write(valueBytes);
        int fieldsLength = fields.size();
        for (int i = 0; i < fieldsLength; ++i) {
            fields.get(i).writeTo(out);
        }
        int rawTotalSize = rawChunks.size();
        for (int i = 0; i < rawTotalSize; ++i) {
            out.write((byte[]) (rawChunks.get(i)));
        }
    }

    public void setMessageType(int messageType) {
        header.setMessageType(messageType);
    }

    public void setTimestamp(long ts) {
        header.setTimestamp(ts);
    }

    public void setSequenceNumber(long tag) {
        header.setSequenceNumber(tag);

    }

    public void setType(EncodingType type) {
        header.setPayloadType(type);
    }

    public void setFlags(short flags) {
        header.setFlags(flags);
    }

    public void setCompressed(boolean val) {
        header.setExtendedFlag(val);
    }

    public void setFragmented(boolean val) {
        header.setFragmentFlag(val);
    }

    public void addField(TypedIdentifier field) {
        // Adding a 2-word field to a default message raises the header words from 5 to 7 and the
        // total length by 8 bytes.
        int wordLength = field.getNextId();
        header.setHeaderWords(header.getHeaderWords() + wordLength);
        header.setTotalLength(header.getTotalLength() + wordLength * 4);
        fields.add(field);
    }

    /**
     * Always exactly one 4-byte word, which is why the qualifier is set to 1.
     */
    public void setEncodedValue(long value) {
        int encodedValue = ByteCodec.toUnsignedInt(value);
        valueBytes = new byte[4];
        ByteBuffer.wrap(valueBytes).putInt(encodedValue);
        header.setQualifier((byte) 1);
    }

    public void read(BerInput input) throws IOException {
        this.header = new MessageHeader2();
        header.readFrom(input);
        // The qualifier counts value words: a qualifier of 2 reads 8 value bytes.
        valueBytes = new byte[header.getQualifier() * 4];
        input.read(valueBytes);
        fields = new ArrayList<TypedIdentifier>();
        // The words left for fields are the header words minus the fixed header words minus the
        // value words. With 9, 5 and 1, that leaves 12 bytes, and each field read subtracts its
        // own word length times 4.
        for (int bytesTillEnd = (header.getHeaderWords() - header.getMinHeaderWords() - header.getQualifier())*4 ; bytesTillEnd > 0;) {
            BinaryElement field = new BinaryElement();
            field.readFrom(input);
            fields.add(field);
            int wordLength = field.getNextId();
            bytesTillEnd -= wordLength * 4;
        }
    }

    @Override
    public String toString() {
        return header.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Two messages are equal only if the header, value bytes, raw chunks and fields all match.
        if (obj instanceof ProtocolMessage) {
            ProtocolMessage msg2Cmp = (ProtocolMessage) obj;
            return header.equals(msg2Cmp.header) && Arrays.equals(valueBytes, msg2Cmp.valueBytes) &&
                    rawChunks.equals(msg2Cmp.rawChunks) && fields.equals(msg2Cmp.fields);
        }
        return false;
    }
}
