/*
 * Decodes one response from a byte buffer into an element built from a schema, and exposes it as
 * an iterator with one item. The constructor does all the work: it wraps the buffer in a BerInput,
 * creates the element, fills it through SchemaEncodeHelper, and sets valid only if every step
 * succeeds. current() builds a new EventImpl from the decoded element on every call, and next()
 * ends the iteration.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.NotFoundException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BerResponseIterator implements SubscriptionIterator {

    private boolean valid = false;

    private BerInput reader;

    private ElementImpl response;
    private CorrelationID correlationId;
    private RequestMessage requestInfo;

    private static final Logger LOGGER = LoggerFactory.getLogger(
            "blpapi.BerResponseMessageIterator");

    public BerResponseIterator(CorrelationID id, RequestMessage requestInfo,
            ByteBuffer value, ElementDefinition schema, boolean wrapped) {
        reader = new BerInput(value);
        correlationId = id;
        this.requestInfo = requestInfo;

        // A null schema leaves the iterator invalid and logs nothing.
        if(schema==null) return;

        ElementImpl resp = ElementFactory.createElement(schema, true);
        // Only a Resettable element can be filled from the reader; any other kind is logged as a
        // bad schema and left invalid.
        if(resp instanceof Resettable) {
            try {
                SchemaEncodeHelper.encode(reader, (Resettable)resp);
                // With wrapped set, the response is the first child of the decoded element rather
                // than the element itself.
                response = wrapped ? resp.getChildAt(0) : resp;
                if(response == null || response.isNull()) {
                    LOGGER.warning("Invalid decoded response");
                    return;
                }
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Failed to decode response", e);
                return;
            } catch (NotFoundException e) {
                LOGGER.log(Level.WARNING, "Failed to decode response", e);
                return;
            }
        } else {
            LOGGER.warning("Bad schema. Correlator: " + correlationId +
                    " failed to decode response");
            return;
        }

        valid = true;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * There is only one response, so next() always invalidates the iterator and returns false,
     * after which current() returns null.
     */
    public boolean next() {
        valid = false;
        return false;
    }

    public EventImpl current() {
        return valid ? new EventImpl(response, correlationId, null, requestInfo)
            : null;
    }
}
