/*
 * Presents one BER-encoded response buffer as an event, together with its correlation id, request
 * message and element definition, and hands out iterators over that buffer. The constructor
 * records bad input in a validity flag instead of throwing. Each iterator gets its own duplicate
 * of the buffer, so read positions do not interfere.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;

import java.nio.ByteBuffer;

final class BerResponseEvent extends com.zentaro.blpapi.impl.TypedEvent
{
    public BerResponseEvent(
            Event.EventType eventType,
            CorrelationID id,
            RequestMessage message,
            ByteBuffer data,
            ElementDefinition elementDef,
            boolean user)
    {
        super(eventType);

        // The element definition is checked first, so its warning is the one logged when several
        // inputs are null.
        if (elementDef == null) {
            EventFactory.logger.warning("BerResponseEvent: bad element def");
            valid = false;
        }
        else if (id == null || data == null) {
            EventFactory.logger.warning("BerResponseEvent: bad correlation id or event data");
            valid = false;
        }
        else {
            valid = true;
            correlationId = id;
            eventBuffer = data;
            this.elementDef = elementDef;
            schemaType = message;
            responseFlag = user;
        }
    }

    @Override
    public boolean isValid()
    {
        return valid;
    }

    @Override
    public SubscriptionIterator createIterator()
    {
        // Call this only when isValid is true, because an invalid event never set eventBuffer.
        return new BerResponseIterator(
                correlationId,
                schemaType,
                eventBuffer.duplicate(),
                elementDef,
                responseFlag);
    }
    
    private boolean valid;
    private ByteBuffer eventBuffer;
    private CorrelationID correlationId;
    private RequestMessage schemaType;
    private boolean responseFlag;
    private ElementDefinition elementDef;
}
