/*
 * Decodes one ad hoc response from a byte buffer, all at construction time, and exposes it as an
 * iterator that yields a single event. The constructor reads an element header and then a schema
 * of type definitions from the same input. It looks up the root type by the header's name, creates
 * an element for that type and decodes the rest of the input into it. If any stage fails, a
 * warning is logged and the iterator is left invalid, so current() returns null.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AdhocResponseMessageIterator implements SubscriptionIterator {
    /**
     * Stays false unless every decoding stage in the constructor succeeds, because each failure
     * path returns before the last line.
     */
    private boolean valid = false;
    private BerInput input;
    private SchemaDefinitions schema;
    private SchemaTypeImpl rootField;
    private ElementImpl rootValue;
    private CorrelationID correlationId;
    private RequestMessage session;

    private static final Logger logger = LoggerFactory.getLogger("blpapi.AdhocResponseMessageIterator");

    public AdhocResponseMessageIterator(CorrelationID cid, RequestMessage s, ByteBuffer bytes) {
        this.input = new BerInput(bytes);
        this.correlationId = cid;
        this.session = s;
        ElementHeader hdr = new ElementHeader();
        try {
            hdr.readFrom(input);
        }
        catch (IOException e) {
            logger.log(Level.WARNING, "Failed to parse response header", e);
            return;
        }

        try {
            schema = ServiceDefinitionParser.loadTypeDefinitions(input);
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Failed to parse response schema", e);
            return;
        }

        try {
            rootField = schema.getType(Name.getName(hdr.getName()));
        }
        catch (NotFoundException e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "Failed to lookup root field: " + hdr.getName(), e);
            }
            return;
        }

        rootValue = ElementFactory.createElement(new ElementDefinition(rootField), true);
        // Only a Resettable root can be filled by SchemaEncodeHelper.encode, so any other element
        // kind is rejected as a non-complex top-level field.
        if (rootValue instanceof Resettable) {
            try {
                SchemaEncodeHelper.encode(input, (Resettable) rootValue);
            }
            catch (IOException e) {
                logger.log(Level.WARNING, "Failed to decode response", e);
                return;
            }
        }
        else {
            logger.warning("Bad adhoc response for Correlator: " + correlationId + " toplevel field not a complex type");
            return;
        }
        valid = true;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean next() {
        // There is only one event, so advancing ends the iteration and current() returns null from
        // then on.
        valid = false;
        return false;
    }

    public EventImpl current() {
        // Each call builds a new EventImpl around the same decoded rootValue.
        return valid ? new EventImpl(rootValue, correlationId, null, session) : null;
    }
}
