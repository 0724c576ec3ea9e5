/*
 * Wraps a received event's bytes with the schema used to read them and hands out readers over
 * them. Each reader gets buffer.duplicate(), which shares the bytes but has its own position and
 * limit. Iterating or decoding therefore never moves the stored buffer and can be repeated.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Event;

import java.nio.ByteBuffer;

class MessageEvent extends TypedEvent {
    private boolean valid = true;
    private SchemaMap fields;
    private boolean includeMetadata;
    private ByteBuffer buffer;

    public MessageEvent(Event.EventType type, SchemaMap fields,
                        boolean includeMetadata, ByteBuffer bytes) {
        super(type);
        this.fields           = fields;
        this.includeMetadata  = includeMetadata;
        this.buffer           = bytes;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public SubscriptionIterator createIterator() {
        return new SubscriptionDataIterator(false,
                                            buffer.duplicate(),
                                            fields,
                                            includeMetadata,
                                            eventType() ==
                                                 Event.EventType.ADMIN);
    }

    /**
     * Same as createIterator except that true is passed as the first argument.
     */
    public SubscriptionIterator createMessageCopy() {
        return new SubscriptionDataIterator(true,
                                            buffer.duplicate(),
                                            fields,
                                            includeMetadata,
                                            eventType() ==
                                                 Event.EventType.ADMIN);
    }

    public BerEntryReader createDecoder() {
      return new BerEntryReader(new BerInput(buffer.duplicate()),
                                true);
    }

    /**
     * Decodes every message in the buffer into a new batch; the result of addMessages is checked
     * only when assertions are enabled.
     */
    public MessageBatch buildRecord() {
        MessageBatch br = new MessageBatch(fields, includeMetadata);
        boolean isOK = br.addMessages(createDecoder());
        assert isOK;
        return br;
    }
}
