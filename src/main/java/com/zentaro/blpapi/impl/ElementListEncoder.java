/*
 * Builds one message in two steps. encodeElements encodes every child element into a reusable
 * buffer and fills the header with that buffer's size. writeTo then writes the header followed by
 * the buffer. Each encodeElements call clears the earlier content, so writeTo writes only the most
 * recent message.
 */
package com.zentaro.blpapi.impl;

import java.io.IOException;

/*
 * Encodes a message header followed by the message's element list.
 */
public class ElementListEncoder {

    private ElementEncoder elementBuffer = new ElementEncoder();
    private FrameHeaders.MessageHeader encoder = new FrameHeaders.MessageHeader();

    public void encodeElements(int msgType, int sequenceNumber, int x, 
                               int y, FrameHeaders.ExtendedHeader extendedHeader, 
                               ElementImpl elements
                              ) throws IOException {
        elementBuffer.clear();
        
        // Children are encoded in index order. An element with no children produces an empty
        // buffer and a size of 0 in the header.
        for (int i = 0; i < elements.numElements(); i++) {
            ElementImpl e = (ElementImpl)elements.getElement(i);
            elementBuffer.encodeElement(e);
        }
        
        encoder.populate(msgType
                       , sequenceNumber
                       , x
                       , y
                       , elementBuffer.size()
                       , 0
                       , extendedHeader
                        );
    }
    
    public void writeTo(ChunkedByteOutput out) throws IOException {
        encoder.write(out);
        // Must follow encodeElements, since the header's size field has to match the buffer
        // written after it.
        out.writeStream(elementBuffer.getBuffer());
    }
}
