/*
 * Reads primitive values and raw bytes from a ByteBuffer, offering both typed reads and the
 * InputStream contract over the same bytes. The buffer's position is the only cursor. Reads,
 * peeks, mark, reset, skip and advance all act on it directly. setByteBuffer swaps the underlying
 * buffer, so one instance can be reused for another message. Running past the limit is reported as
 * IOException instead of the unchecked BufferUnderflowException, so callers that handle
 * IOException see it.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class BerInput extends InputStream {
	private ByteBuffer buffer;
	public BerInput(ByteBuffer messageBuffer) {
		buffer = messageBuffer;
	}
	public byte readByte() throws IOException {
	    try {
            return buffer.get();
        }
        catch(BufferUnderflowException e) {
            throw new IOException(e.getMessage());
        }        
    }
    /**
     * Multi-byte reads use the byte order of the wrapped buffer, which this class never sets.
     */
    public short readShort() throws IOException {
        try {
            return buffer.getShort();
        }
        catch(BufferUnderflowException e) {
            throw new IOException(e.getMessage());
        }        
    }
    public int readInt() throws IOException {
        try {
            return buffer.getInt();
        }
        catch(BufferUnderflowException e) {
            throw new IOException(e.getMessage());
        }        
    }
    public long readLong() throws IOException {
        try {
            return buffer.getLong();
        }
        catch(BufferUnderflowException e) {
            throw new IOException(e.getMessage());
        }        
    }
    public float readFloat() throws IOException {
        try {
            return buffer.getFloat();
        }
        catch(BufferUnderflowException e) {
            throw new IOException(e.getMessage());
        }        
    }
    public double readDouble() throws IOException {
        try {
            return buffer.getDouble();
        }
        catch(BufferUnderflowException e) {
            throw new IOException(e.getMessage());
        }        
    }    
    public byte peekByte() throws IOException {
        int pos = buffer.position();
        try {
            // On underflow, get throws before advancing, so a failed peek also leaves the position
            // where it was.
            byte b = buffer.get();
            buffer.position(pos);
            return b;
        }
        catch(BufferUnderflowException e) {
            throw new IOException(e.getMessage());
        }        
    }    
	@Override
	public synchronized int read() throws IOException  {
	    try {
            // The mask maps the signed byte to 0..255, so a byte of -1 reads as 255 and is not
            // confused with end of stream. At the limit this method throws instead of returning
            // -1.
            return buffer.get() & 0xFF;
        }
        catch(BufferUnderflowException e) {
            throw new IOException(e.getMessage());
        }        
	}
	@Override
	synchronized public int read(byte[] buf, int off, int len) throws IOException  {
	    try {
            // Bulk get copies all len bytes or none, so this method either returns len or throws;
            // it never reports a short read.
            buffer.get(buf, off, len);
	        return len;
	    }
        catch(BufferUnderflowException e) {
            throw new IOException(e.getMessage());
        }        
	}
	@Override
	public int available() {
		return buffer.remaining();
	}
	@Override
	public boolean markSupported() {
		return true;
	}
	@Override
	public void mark(int readlimit) {
	    buffer.mark();
	}
	@Override
	public void reset() {
		buffer.reset();
	}
	public int position() {
	    return buffer.position();
	}	
	   
    @Override
	public long skip(long num) throws IOException {
		// Unlike the usual InputStream contract, skipping past the limit throws instead of
		// skipping fewer bytes.
		return advance(position(), num);
	}
	
    /**
     * Moves to beginOffset plus numBytes and returns numBytes, while a zero or negative count
     * returns 0 without moving. Example: beginOffset 10, numBytes 5 and limit 12 give end 15,
     * which is past the limit, so IOException is thrown and the position stays at 10.
     */
    public long advance(long beginOffset, long numBytes) throws IOException {
        int count = (int) numBytes;
        if (count <= 0) {
            return 0;
        }
        int end = (int) beginOffset + count;
        if (end > buffer.limit()) {
            throw new IOException("Not enough bytes");
        }
        buffer.position(end);
        return count;
    }

    public ByteBuffer getByteBuffer() {
        return buffer;
    }

    public void setByteBuffer(ByteBuffer messageBuffer) {
        buffer = messageBuffer;        
    }
}
