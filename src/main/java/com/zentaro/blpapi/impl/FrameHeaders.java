/*
 * Builds frame headers and serializes them into a ChunkedByteOutput. MessageHeader.populate
 * derives the header word count, the split of the length and the flag bits from a payload length,
 * options size, compression and an optional ExtendedHeader. MessageHeader.write then emits a fixed
 * 16-byte block, an optional 4-byte length extension and the extended header's words.
 * ExtendedHeader packs its size and field flags into one leading int followed by one int per
 * enabled field.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;

public class FrameHeaders {

    /**
     * Each flag occupies one of bits 4 to 7 of the extended header's first word and enables one
     * trailing int.
     */
    public enum FieldFlag {
        E2_FIELD_SEQNO(0x10),
        E2_FIELD_PUBLISHER_ID(0x20),
        E2_FIELD_DATA_SOURCE_ID(0x40),
        E2_FIELD_GROUP_ID(0x80);

        private final int flagValue;

        FieldFlag(int v) {
            flagValue = v;
        }

        public int value() {
            return flagValue;
        }
    }

    
    public static class ExtendedHeader {
        
        private int headerWord;
        private int seqNo;
        private int publisherId;
        private int dataSourceId;
        private int groupId;
        private byte reserved;
        private int flags;
     
        public ExtendedHeader(int flags) {
            this.flags = flags;
            reserved = 0;
        }

        public void setSeqNo(int seqNo) {
            this.seqNo = seqNo;
        }
        
        public int getSeqNo() {
            return seqNo;
        }
        
        /**
         * Check to see if the header is valid. Currently supported flags are:
         * 
         *   FieldFlag.E2_FIELD_SEQNO
         *   FieldFlag.E2_FIELD_PUBLISHER_ID
         *   FieldFlag.E2_FIELD_DATA_SOURCE_ID
         *   FieldFlag.E2_FIELD_GROUP_ID
         */
        public boolean isValid() {
            // Requires at least one flag and rejects any bit outside 4 to 7 (mask 0xffffff0f), so
            // only combinations of the four FieldFlag values pass.
            if (flags == 0 || 0 != (flags & 0xffffff0f)) {
                return false;
            }
            return true;
        }

        /**
         * Size in 4-byte words: the header word plus one per set flag, so 2 to 5 for a valid
         * header.
         */
        public int getSize() {
            return Integer.bitCount(flags) + 1;
        }
        
        /**
         * The low nibble holds the word count, bits 4-7 the flags and bits 8-15 the reserved byte;
         * e.g. flags 0x30 give size 3 and header word 0x33, followed by seqNo and publisherId.
         * Fields are written in flag-bit order.
         */
        public void write(ChunkedByteOutput buffer) throws IOException {
            headerWord = getSize();
            headerWord |= flags;
            headerWord |= (reserved << 8);
            buffer.writeInt(headerWord);
            if (0 != (flags & FieldFlag.E2_FIELD_SEQNO.value())) {
                buffer.writeInt(seqNo);
            }
            if (0 != (flags & FieldFlag.E2_FIELD_PUBLISHER_ID.value())) {
                buffer.writeInt(publisherId);
            }
            if (0 != (flags & FieldFlag.E2_FIELD_DATA_SOURCE_ID.value())) {
                buffer.writeInt(dataSourceId);
            }
            if (0 != (flags & FieldFlag.E2_FIELD_GROUP_ID.value())) {
                buffer.writeInt(groupId);
            }
        }
    }

    
    public static class MessageHeader {

        public int streamId;
        public int timestamp;
        public int sequenceNumber;
        public byte flagsByte;
        public byte headerSize;
        public short lengthLow;
        public short lengthHigh;
        public short extLengthHigh;
        public boolean hasExtendedHeader;
        public ExtendedHeader extendedHeader;


        public void populate(int streamId, int timestamp, int sequenceNumber, int length, int options, int compression, ExtendedHeader extendedHeader) {
            
            boolean hasExtendedHeader = false;
            // The base header is 16 bytes, plus the options rounded up to a multiple of 4; e.g.
            // options 5 add padding (4 - 1) & 3 = 3, giving 24 bytes or 6 words.
            int headerActualSize = 16 + options + (4 - (options & 3) & 3);
            int headerSize = headerActualSize / 4;
            
            // A length needing more than 16 bits, or a word count over 255, requires the 4-byte
            // extension that write() emits, which adds one word.
            if ((length & 0xffff0000) > 0 || (headerSize & 0xffffff00) > 0) {
                hasExtendedHeader = true;
                headerSize++;
            }

            // A null or invalid extended header is dropped, so it neither counts toward the size
            // nor is written.
            this.extendedHeader = null;
            if (null != extendedHeader && extendedHeader.isValid()) {
                 this.extendedHeader = extendedHeader;
                 headerSize += extendedHeader.getSize();
            }
            
            this.timestamp = timestamp;
            this.streamId = streamId;
            this.sequenceNumber = sequenceNumber;
            // Only the low 8 bits of the word count fit here; with the extension, bits 8 and up go
            // into lengthHigh and bits 16 and up of the length into extLengthHigh.
            this.headerSize = (byte)(headerSize & 255);
            this.lengthLow = (short)(length & 0xffff);
            // Compression occupies the high nibble of the flags byte; bit 0 marks the length
            // extension and bit 2 a present extended header.
            this.flagsByte = (byte)((compression << 4) & 0xf0);
            this.hasExtendedHeader = hasExtendedHeader;
            // Without the extension, lengthHigh and extLengthHigh keep their earlier values, but
            // write() skips them.
            if (hasExtendedHeader) {
                this.flagsByte |= 0x01;
                this.lengthHigh = (short)(headerSize >> 8);
                this.extLengthHigh = (short)(length >> 16);
            }

            if (null != extendedHeader && extendedHeader.isValid()) {
                // set the extended header flag
                this.flagsByte |= 0x04;
            }

        }

        
        public void write(ChunkedByteOutput buffer) throws IOException {
            buffer.writeInt(streamId);
            buffer.writeInt(timestamp);
            buffer.writeInt(sequenceNumber);
            buffer.writeByte(flagsByte);
            buffer.writeByte(headerSize);
            buffer.writeShort(lengthLow);
            if (hasExtendedHeader) {
                buffer.writeShort(lengthHigh);
                buffer.writeShort(extLengthHigh);
            }
            if (null != extendedHeader && extendedHeader.isValid()) {
                extendedHeader.write(buffer);
            }
        }
    }
    
}
