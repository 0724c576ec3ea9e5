/*
 * Walks a counted list of entries in a BerInput, keeping one reused EventHeader on the current
 * entry. The constructor reads two unsigned 32-bit values, a base offset and the entry count, and
 * then reads the first entry. Each call to next() reads the following entry until the count is
 * used up. The header type of each entry decides whether a float and a size follow and whether a
 * WireValueReader is opened over the payload. Once valid turns false it stays false.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;

public class BerEntryReader {

    private BerInput stream;
    private EventHeader entry;
    /**
     * False after an IOException, after a payload larger than the bytes left, or once every
     * counted entry has been read.
     */
    private boolean valid;
    private boolean headerOnly;
    private long count;
    private long baseOffset;
    private int index;
    /**
     * Stream position where the current entry starts; readSubIterator adds the entry length to it
     * to find the entry's end.
     */
    private int offset;

    private float floatValue;
    private int elementSize;
    private WireValueReader subIterator;

    /**
     * Set only for entry types 0 and 2, so getSubIterator returns null for every other entry.
     */
    private boolean hasSub;

    public BerEntryReader(BerInput is) {
        this(is, false);
    }

    public BerEntryReader(BerInput is, boolean headerOnly) {
        this.headerOnly = headerOnly;
        stream = is;
        try {
            baseOffset = ByteCodec.unsignedIntToLong(stream.readInt());
            count = ByteCodec.unsignedIntToLong(stream.readInt());
        } catch(IOException e) {
            // A failed header read leaves entry null, so getEntry and getSubIterator both return
            // null.
            valid = false;
            return;
        }
        index = 0;
        // With count 0 this does not hold, so no entry is read for an empty list.
        valid = index < count;
        if(valid) {
            entry = new EventHeader();
            valid = readEntry();
        }
    }

    public boolean isValid() {
        return valid;
    }

    public EventHeader getEntry() {
        return valid ? entry : null;
    }

    public float getFloatValue() {
        return floatValue;
    }

    public int size() {
        return elementSize;
    }

    public WireValueReader getSubIterator() {
        return valid && hasSub ? subIterator : null;
    }

    /**
     * With count 2, the constructor reads entry 0; the first next() moves index to 1 and reads
     * entry 1; the second moves it to 2, equal to count, and returns false.
     */
    public boolean next() {
        if(++index >= count) {
            valid = false;
        }
        if(valid) return valid = readEntry();
        else return false;
    }

    public BerInput getStream() {
        return stream;
    }

    private boolean readEntry() {
        try {
            // Moves the stream using the previous entry's start and length, then records the new
            // position as this entry's start.
            stream.advance(offset, entry.length());
            offset = stream.position();
            resetEntry();
            entry.readFrom(stream);
            // A payload that claims more bytes than remain makes the entry invalid instead of
            // reading past the buffer.
            if(entry.getPayloadSize() > stream.available()) {
                return false;
            }
            if(headerOnly) return true;

            // Type 0 opens only a sub-iterator, type 1 reads only the float and size, type 2 reads
            // both, and any other type keeps just the header.
            switch(entry.getType()) {
                case 0:
                    break;
                case 1:
                    readSizeAndFloat();
                    return true;
                case 2:
                    readSizeAndFloat();
                    break;
                default:
                    return true;
            }

            readSubIterator();
            hasSub = true;

            return true;
        } catch(IOException e) {
        }
        return false;
    }

    private void readSizeAndFloat() throws IOException {
        floatValue = stream.readFloat();
        elementSize = stream.readInt();
    }

    private void readSubIterator() {
        // End of this entry: offset where the entry starts, plus entry length.
        int end = offset + entry.length();

        // The single WireValueReader is reopened rather than replaced, so a reader obtained
        // earlier now follows the new entry.
        if(subIterator == null) {
            subIterator = new WireValueReader(stream, entry.getPayloadSize(), end);
        } else {
            subIterator.open(stream, entry.getPayloadSize(), end);
        }

    }

    /**
     * Clears values left by the previous entry; -1 in floatValue or elementSize means the entry
     * carried no such value.
     */
    private void resetEntry() {
        entry.reset();
        floatValue = -1.0f;
        elementSize = -1;
        hasSub = false;
    }
}
