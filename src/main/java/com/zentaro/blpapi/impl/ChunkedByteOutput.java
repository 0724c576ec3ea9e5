/*
 * Collects written bytes into a list of heap ByteBuffer chunks and adds a chunk whenever the
 * current one lacks room, so output grows without copying earlier data. Every typed write first
 * checks that the stream is open, then moves to a fresh chunk if the value would not fit, so a
 * multi-byte value is never split across chunks and unused tail bytes may be left behind. A marker
 * reserves a run of bytes inside one chunk that writeAtMarker can later overwrite in 4-byte steps.
 * toBuffers hands the chunks out flipped for reading and closes the stream; clear rewinds it for
 * reuse instead.
 */
package com.zentaro.blpapi.impl;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class ChunkedByteOutput extends OutputStream implements DataOutput {

    /**
     * Records where a reserved region starts (chunk index and byte position), how many bytes it
     * reserves, and the next offset writeAtMarker will overwrite.
     */
    private class Marker {
        private boolean isSet = false;
        private int markerChunkIndex = -1;
        private int markerPosition = 0;
        private int markerWritePos = 0;
        private int markerLength = 0;

        /**
         * True when pos, an end offset within the marker's chunk, does not pass the end of the
         * reserved region; e.g. position 100 with length 8 accepts 104 and 108 but not 112.
         */
        public boolean fits(int pos) {
            if (markerPosition + markerLength >= pos) {
                return true;
            }
            return false;
        }

    }

    private ArrayList<ByteBuffer> chunks;
    /**
     * Holds chunks.get(currentIndex) while the stream is open; set to null by toBuffers.
     */
    private ByteBuffer currentChunk;
    private int currentIndex = 0;
    private int chunkSize;
    /**
     * Sum of the positions of the chunks left behind, so size() counts written bytes only, not the
     * unused tails of earlier chunks.
     */
    private int bytesInPriorChunks;
    private boolean open;
    private Marker marker;

    public ChunkedByteOutput() {
        init(4096);
    }

    public ChunkedByteOutput(int chunkSize) {
        assert(chunkSize > 0);
        init(chunkSize);
    }

    /**
     * Starts with a single chunk of chunkSize bytes; every later chunk is at least this large.
     */
    private void init(int chunkSize) {
        chunks = new ArrayList<>();
        this.chunkSize = chunkSize;
        ByteBuffer initialChunk = ByteBuffer.allocate(this.chunkSize);
        currentChunk = initialChunk;
        chunks.add(initialChunk);
        currentIndex = 0;
        open = true;
        bytesInPriorChunks = 0;
        marker = new Marker();
    }

    @Override
    public void write(int b) throws IOException {
        if (false == open) {
            throw new IOException("Stream closed");
        }
        // A single byte only needs a new chunk when the current one is completely full.
        if (currentChunk.remaining() < 1) {
            advanceChunk();
        }
        currentChunk.put((byte)b);
    }

    @Override
    public void writeBoolean(boolean v) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeByte(int v) throws IOException {
        if (false == open) {
            throw new IOException("Stream closed");
        }
        if (currentChunk.remaining() < 1) {
            advanceChunk();
        }
        currentChunk.put((byte)v);
    }

    public void writeBytes(byte[] v) throws IOException {
        writeBuffer(v, 0, v.length);
    }

    /**
     * write a buffer at a specified offset and length into this stream
     */
    public void writeBuffer(byte[] v, int offset, int len) throws IOException {
        if (false == open) {
            throw new IOException("Stream closed");
        }
        // A length of zero or less, or a range running past the array end, is ignored without
        // error.
        if (len > 0 && len <= (v.length - offset)) {
            int bytesToWrite = len;
            // Fills the rest of the current chunk, then advances and continues, so unlike the
            // typed writers a byte array may span several chunks; e.g. 5000 bytes at position 0
            // with 4096-byte chunks put 4096 bytes in the first chunk and 904 in the next.
            do {
                int toWrite = Math.min(bytesToWrite, currentChunk.remaining());
                currentChunk.put(v, offset, toWrite);
                bytesToWrite -= toWrite;
                offset += toWrite;
                // Advancing only while bytes remain avoids leaving an empty chunk when the data
                // ends exactly at a chunk boundary.
                if (bytesToWrite > 0) {
                    advanceChunk();
                }
            } while(bytesToWrite > 0);
        }
    }
      
    @Override
    public void writeBytes(String s) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * write the contents of the specified stream into this stream 
     */
    public void writeStream(ChunkedByteOutput stream) throws IOException {
        if (!open || !stream.open) {
            throw new IOException("Stream closed");
        }
         // Copies each source chunk from index 0 up to its write position; the source stream's
         // positions are not changed.
         for (int i=0; i < stream.chunks.size(); ++i) {
             ByteBuffer buffer = stream.chunks.get(i);
             writeBuffer(buffer.array(), 0, buffer.position());
         }
    }
    
    @Override
    public void writeChar(int v) throws IOException {
        if (false == open) {
            throw new IOException("Stream closed");
        }
        // If fewer than 2 bytes remain, the char goes at the start of the next chunk; the buffers
        // keep ByteBuffer's default big-endian order, as do the other typed writers below.
        if (currentChunk.remaining() < Character.BYTES) {
            advanceChunk();
        }
        currentChunk.putChar((char)v);
    }

    @Override
    public void writeChars(String s) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeDouble(double v) throws IOException {
        if (false == open) {
            throw new IOException("Stream closed");
        }
        if (currentChunk.remaining() < Double.BYTES) {
            advanceChunk();
        }
        currentChunk.putDouble(v);
    }

    @Override
    public void writeFloat(float v) throws IOException {
        if (false == open) {
            throw new IOException("Stream closed");
        }
        if (currentChunk.remaining() < Float.BYTES) {
            advanceChunk();
        }
        currentChunk.putFloat(v);
    }

    @Override
    public void writeInt(int v) throws IOException {
        if (false == open) {
            throw new IOException("Stream closed");
        }
        if (currentChunk.remaining() < Integer.BYTES) {
            advanceChunk();
        }
        currentChunk.putInt(v);
    }

    @Override
    public void writeLong(long v) throws IOException {
        if (false == open) {
            throw new IOException("Stream closed");
        }
        if (currentChunk.remaining() < Long.BYTES) {
            advanceChunk();
        }
        currentChunk.putLong(v);
    }

    @Override
    public void writeShort(int v) throws IOException {
        if (false == open) {
            throw new IOException("Stream closed");
        }
        if (currentChunk.remaining() < Short.BYTES) {
            advanceChunk();
        }
        currentChunk.putShort((short)v);
    }

    @Override
    public void writeUTF(String s) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Flips each used chunk so its readable range runs from 0 to the bytes written, then drops all
     * chunk references and closes the stream; afterwards every write throws and size() returns 0.
     * Chunks after currentIndex, kept from earlier clear() calls, are not returned.
     */
    public ByteBuffer[] toBuffers() {
        bytesInPriorChunks = 0;
        ByteBuffer[] bufferArray = new ByteBuffer[currentIndex+1];
        for (int i=0; i <= currentIndex; ++i) {
            bufferArray[i] = chunks.get(i);
            bufferArray[i].flip();
        }
        
        currentChunk = null;
        chunks.clear();
        currentIndex = 0;
        clearMarker();
        open = false;
        
        return bufferArray;
    }

    /**
     * Rewinds the used chunks and keeps them, so a cleared stream writes into the same memory
     * again; does nothing once toBuffers has closed the stream.
     */
    public void clear() {
        if (false == open) {
            return;
        }
        for (int i=0; i <= currentIndex; ++i) {
            ByteBuffer buf = chunks.get(i);
            buf.clear();
        }
        bytesInPriorChunks = 0;
        currentChunk = chunks.get(0);
        currentIndex = 0;
        clearMarker();
    }
    
    /**
     * Makes sure lengthToReplace contiguous bytes are free in one chunk before recording the
     * position, so later overwrites never straddle chunks; the caller still writes the placeholder
     * bytes itself. Only one marker exists, and setting it again replaces the previous one.
     */
    public void setMarker(int lengthToReplace) throws IOException {
        if (false == open) {
            throw new IOException("Stream closed");
        }
        if (currentChunk.remaining() < lengthToReplace) {
            moveToChunkWithRoom(lengthToReplace);
        }
        marker.markerChunkIndex = currentIndex;
        marker.markerPosition = currentChunk.position();
        marker.markerWritePos = marker.markerPosition;
        marker.markerLength = lengthToReplace;
        marker.isSet = true;
    }
    
    
    /**
     * Overwrites the next 4 reserved bytes with v and restores the chunk position so appending
     * continues where it left off. The 4 bytes must already have been written and must lie within
     * the reserved length; e.g. setMarker(8) at position 100 followed by 8 written bytes allows
     * two calls (offsets 100 and 104), and a third fails because 112 exceeds 108.
     */
    public void writeAtMarker(int v) throws IOException {
        if (false == marker.isSet) {
            throw new IOException("Stream does not have a marker set");
        }
        if (false == open) {
            throw new IOException("Stream closed");
        }
        ByteBuffer chunk = chunks.get(marker.markerChunkIndex);
        int position = chunk.position();
        if ((marker.markerWritePos + 4) <= position && marker.fits(marker.markerWritePos + 4)) {
            chunk.position(marker.markerWritePos);
            chunk.putInt(v);
            marker.markerWritePos += 4;
            chunk.position(position);
        } else {
            throw new IOException("Cannot write at specified marker position"); 
        }
    }
    
    
    public void clearMarker() {
        marker.isSet = false;
    }
    
    
    public int size() {
        if (open) {
            return bytesInPriorChunks + currentChunk.position();
        } else {
            return 0;
        }
    }

    /**
     * Switches to the first later chunk (left over from clear) with enough remaining room,
     * otherwise allocates one of at least size bytes after the current chunk.
     */
    private void moveToChunkWithRoom(int size) {
        
        if (currentIndex == (chunks.size()-1)) {
            allocateChunk(size);
            return;
        }
        
        for (int i=currentIndex+1; i < chunks.size(); ++i) {
            if (chunks.get(i).remaining() >= size) {
                // current chunk not big enough, switch to next chunk has enough space.
                bytesInPriorChunks += currentChunk.position();
                currentIndex = i;
                currentChunk = chunks.get(currentIndex);
                return;
            }
        }
        
        allocateChunk(size);
    }
    
    /**
     * Moves into the next existing chunk when there is one, otherwise appends a chunk of the
     * default size.
     */
    private void advanceChunk() {
        if (currentIndex < (chunks.size()-1)) {
            bytesInPriorChunks += currentChunk.position();
            currentChunk = chunks.get(++currentIndex);
        } else {
            addDefaultChunk();
        }
    }
    
    private void addDefaultChunk() {
        allocateChunk(chunkSize);
    }
    
    /**
     * The new chunk holds max(newChunkSize, chunkSize) bytes, e.g. setMarker(10000) with 4096-byte
     * chunks allocates 10000 bytes. Inserting right after the current chunk leaves earlier
     * indices, including the marker's chunk index, unchanged.
     */
    private void allocateChunk(int newChunkSize) {
        bytesInPriorChunks += currentChunk.position();
        ByteBuffer newChunk = ByteBuffer.allocate(newChunkSize > chunkSize ? newChunkSize : chunkSize);
        currentChunk = newChunk;
        chunks.add(currentIndex + 1, newChunk);
        currentIndex++;
    }
    
}
