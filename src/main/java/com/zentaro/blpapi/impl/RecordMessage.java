/*
 * Holds a list of fixed-layout records and reads or writes them after the header that the
 * superclass handles. Each record is a short size counted in 4-byte words, including its own
 * 4-byte size-and-type header, then a short type code, then the payload words. When decoding,
 * getPreviousId() gives the total length of all records in words. When building, addRecord sets
 * the id from that value plus the record's size.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class RecordMessage extends TypedIdentifier {

    public static class Record {

        private int wordCount;
        private int size;
        private int typeCode;
        private ByteBuffer payload;

        public Record() {
        }

        public Record(int s, long value) {
            // A long takes two words, so size is 3 words, that is 12 bytes including the size and
            // type shorts.
            wordCount = 2;
            size = 1 + wordCount;
            typeCode = ByteCodec.checkUnsignedShort(s);
            payload = ByteBuffer.allocate(8);
            payload.putLong(value);
            payload.flip();
        }

        public int getSize() {
            return size;
        }

        /**
         * Reads the next 8 bytes from the payload's current position, so a second call, or a
         * payload shorter than 8 bytes, underflows and yields -1.
         */
        public long getValue() {
            try {
                return payload.getLong();
            } catch(BufferUnderflowException e) {
                return -1l;
            }
        }

        public void write(ChunkedByteOutput out) throws IOException {
            out.writeShort(size);
            out.writeShort(typeCode);
            // Writes the whole backing array, whatever the buffer's position.
            out.writeBytes(payload.array());
        }

        /**
         * Returns the bytes consumed, 4 plus the payload; for size 3 that is 4 + 2*4 = 12.
         */
        public int read(BerInput in) throws IOException {
            int totalBytes = 0;
            size = in.readShort();
            totalBytes += 2;
            wordCount = size - 1;
            typeCode = in.readShort();
            totalBytes += 2;
            // A size below 1 or a payload longer than the remaining input is rejected before any
            // allocation.
            if(wordCount < 0 || wordCount * 4 > in.available()) {
                throw new IOException("Invalid record size: " + size);
            }
            byte[] buffer = new byte[wordCount * 4];
            in.read(buffer);
            totalBytes += buffer.length;
            payload = ByteBuffer.wrap(buffer);
            return totalBytes;
        }
    }

    private ArrayList<Record> records;

    public RecordMessage(int reqId) {
        super(reqId, 0);
        records = new ArrayList<Record>();
    }

    public RecordMessage(BinaryElement ele) throws IOException {
        super(ele.type(), ele.getPreviousId());
        records = new ArrayList<Record>();
        ByteBuffer b = ByteBuffer.wrap(ele.getPayload());
        BerInput in = new BerInput(b);
        readFrom(in);
    }

    public void addRecord(int type, long id) {
        Record r = new Record(type, id);
        // Sets the id to getPreviousId() plus this record's 3 words.
        super.setId(getPreviousId() + r.getSize());
        records.add(r);
    }

    /**
     * Returns null on an empty list, and leaves the id that addRecord set unchanged.
     */
    public Record removeLastRecord() {
        Record r = null;
        if(records.size()>0)
            r = records.remove(records.size()-1);
        return r;
    }

    @Override
    public void writeTo(ChunkedByteOutput out) throws IOException {
        super.writeTo(out);
        // Records follow the superclass header in the order they were added.
        for(int i=0; i<records.size(); i++) {
            records.get(i).write(out);
        }
    }

    @Override
    public void readFrom(BerInput in) throws IOException {
        // With a previous id of 6, 24 bytes remain, which is read as two 12-byte records; the loop
        // stops once that total is consumed or exceeded.
        int remaining = getPreviousId() * 4;
        while(remaining > 0) {
            Record r = new Record();
            remaining -= r.read(in);
            records.add(r);
        }
    }
}
