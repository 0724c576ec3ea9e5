/*
 * Parses an element header from a BerInput in wire order, ending with a length-prefixed ASCII
 * name; only the name is exposed afterwards.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;

public class ElementHeader {
    private short classId;
    private short classType;
    private int sequenceNumber;
    private byte majorVersion;
    private byte minorVersion;
    private short nameLength;
    private String name;
    
	public void readFrom(BerInput buffer)throws IOException {
    	classId = ByteCodec.unsignedByteToShort(buffer.readByte());
    	classType = ByteCodec.unsignedByteToShort(buffer.readByte());
    	sequenceNumber = ByteCodec.unsignedShortToInt(buffer.readShort());

    	byte b = buffer.readByte();
    	// One byte carries two four-bit versions: 0x23 gives major 2 and minor 3.
    	majorVersion = (byte) ((b & 0xF0) >>> 4);
    	minorVersion = (byte) (b & 0x0F);

    	nameLength = ByteCodec.unsignedByteToShort(buffer.readByte());		
		byte[] nameBuffer = new byte[nameLength];
		// This goes through BerInput's bulk read, which fills the whole array or throws
		// IOException, so a truncated name never yields a partial string.
		buffer.read(nameBuffer);
		name = new String(nameBuffer, "US-ASCII");
	}

	public String getName() {
		return name;
	}
}
