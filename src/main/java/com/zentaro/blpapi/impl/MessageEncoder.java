/*
 * Builds an outgoing message as a header followed by encoded elements in one ChunkedByteOutput.
 * The constructor reserves two int slots first. Each append encodes one element with the encoder
 * suited to its type, copies the result into the output and counts it. getBuffers then writes the
 * header and element counts into the reserved slots and returns the buffers, so every append must
 * come before it.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MessageEncoder {
    private ChunkedByteOutput         output;
    private FramedMessageWriter       berEncoder;
    private ElementListEncoder        arrayEncoder;
    private int                       headerCount;    
    private int                       elementCount;	
       
	public MessageEncoder() throws IOException {
	    headerCount = 0;
	    elementCount = 0;
		output = new ChunkedByteOutput();
        output.setMarker(8);
        
        arrayEncoder = new ElementListEncoder();
        berEncoder = new FramedMessageWriter();
        
        writeHeaderPlaceholder();
	}
	
	public void writeHeaderPlaceholder() throws IOException {
	    // Two zero ints hold space for the header count and the element count until writeHeader
	    // fills them in.
	    output.writeInt(0);
	    output.writeInt(0);
	}
	public void writeHeader() throws IOException {
       output.writeAtMarker(headerCount);
       output.writeAtMarker(elementCount);
       output.clearMarker();
    }

    public int getElementCount() {
        return elementCount;        
    }
    
    public void appendElement(
            int size,
            int sizeHeaderSize,
            int nbDigits,
            int paddingSize,
            FrameHeaders.ExtendedHeader parentElemExtendedHeader,
            ElementImpl elem) throws IOException {
	    
        // Flat types go through the list encoder. Anything else must be Resettable, since it is
        // cast and framed as BER. A type definition that is not a SchemaTypeImpl throws
        // ClassCastException.
        if (((SchemaTypeImpl) elem.typeDefinition()).isFlatType()) {
            arrayEncoder.encodeElements(size, sizeHeaderSize, nbDigits, paddingSize, 
                    parentElemExtendedHeader,
                    elem);
            // Either path copies the encoder's bytes into the shared output and counts exactly one
            // element.
            arrayEncoder.writeTo(output);
            ++elementCount;
        }
        else {            
            appendComplexElement(size, sizeHeaderSize,
                                          nbDigits, paddingSize,
                                          parentElemExtendedHeader, (Resettable)elem);
        }        
    }

	public void appendComplexElement(
            int size,
            int sizeHeaderSize,
            int nbDigits,
            int paddingSize,
            FrameHeaders.ExtendedHeader parentElemExtendedHeader,
            Resettable elem) throws IOException {
	    
	    berEncoder.write(size, 
	               sizeHeaderSize,
	               nbDigits,
	               paddingSize,
	               EncodingType.BER,
	               parentElemExtendedHeader,
	               elem);
        berEncoder.writeTo(output);
        ++elementCount;
	}

	public ByteBuffer[] getBuffers() throws IOException {
		// The header is written here, so the count it records is the number of appends made before
		// this call.
		writeHeader();
		return output.toBuffers();
	}
	public int size()  {
		return output.size();
	}
}
