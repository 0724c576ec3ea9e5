/*
 * Walks a buffer of BER-encoded subscription entries and turns each one into one or more EventImpl
 * messages. A BerEntryReader steps through the entries. processCurrent asks SchemaMap for the
 * ticks that match the entry's timestamp, resolves the event's element definition from the tick's
 * context, builds an element tree and fills it in the way the entry type calls for. Without
 * conflation, each tick of an entry yields its own message over the same root element, taken from
 * the end of the list. With conflation, one message carries the correlation IDs of every tick.
 * Entries that fail any step are logged and skipped, and valid, ticks, remaining and
 * currentMessage carry state between these methods.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Constant;
import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Datetime;
import com.zentaro.blpapi.InvalidConversionException;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.Schema;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SubscriptionDataIterator implements SubscriptionIterator {

    public boolean isValid() {
        return valid;
    }

    /**
     * Once valid is false it stays false. Without conflation, ticks still left in the current
     * entry are served first, each as a new message over the same root. Only when they run out
     * does the reader advance and seekValid look for the next entry that can be processed.
     */
    public boolean next() {
        if (!valid) {
            return false;
        }

        if (!conflate && nextTickInMessage()) {
            return true;
        }
        // When the reader has no further entry, iteration ends here for good.
        valid = reader.next() ? seekValid() : false;
        assert (!valid || null != currentMessage);
        return valid;
    }

    /**
     * Returns null once iteration has ended, even though currentMessage may still hold the last
     * message built.
     */
    public EventImpl current() {
        return valid ? currentMessage : null;
    }

    public SubscriptionDataIterator(
            boolean validatedOnly,
            ByteBuffer buffer,
            SchemaMap schemaMap,
            boolean conflate,
            boolean resolveTypeMapping)
    {
        this.validatedOnly = validatedOnly;
        this.conflate = conflate;
        this.schemaMap = schemaMap;
        this.resolveTypeMapping = resolveTypeMapping;

        remaining = 0;

        reader = new BerEntryReader(new BerInput(buffer));

        if (reader.isValid()) {
            // ticks is set only when the reader is valid; otherwise valid is false and next
            // returns before ticks is ever read.
            ticks = new ArrayList<Tick>();
            // The first entry is processed here, so isValid and current are meaningful before any
            // call to next.
            valid = seekValid();
        } else {
            valid = false;
        }
    }

    /**
     * Tries the reader's current entry before advancing, and returns false only after every
     * remaining entry has been rejected.
     */
    private boolean seekValid() {
        do {
            if (processCurrent()) {
                return true;
            }
        } while (reader.next());

        return false;
    }

    /**
     * Returning false means this entry produced no message and the caller moves on to the next
     * one.
     */
    private boolean processCurrent() {
        EventHeader header = reader.getEntry();

        ticks = schemaMap.getTopics(header.getTimestamp());
        // remaining starts at the full tick count; pollLastTick then counts it down.
        remaining = ticks.size();
        Tick tick;
        // With conflation the first tick is only peeked and not consumed. Without it the last tick
        // is taken, so for 3 ticks this message uses index 2 and later calls to next serve indexes
        // 1 and then 0.
        if (conflate) {
            tick = peekFirstTick();
        } else {
            tick = pollLastTick();
        }

        if (tick == null) {
            return false;
        }

        // With validatedOnly set, entries whose tick context has no message logger are skipped.
        if (validatedOnly && !tick.getContext().hasMessageLogger()) {
            return false;
        }

        // The entry's extended offset serves as the event id here and as the tickid passed to the
        // decoders below.
        ElementDefinition definition = findEventDefinition(
                tick.getContext(), header.getExtendedOffset());

        if (definition == null) {
            return false;
        }

        LOGGER.log(Level.FINEST, "Processing tick: %1$d format: %2$s",
                new Object[] {
                Integer.valueOf(header.getExtendedOffset()),
                Byte.valueOf(header.getType()),
        });

        ChoiceElement elementRoot =
            (ChoiceElement) ElementFactory.createElement(definition, true);

        // currentMessage is replaced before decoding starts, so a decoding failure below still
        // leaves it pointing at the discarded message.
        currentMessage = createMessage(elementRoot, tick);
        currentMessage.setSequenceNumber(Long.valueOf(header.getSequenceNumber()));

        try {
            // Type 0 reads a field list, type 1 sets only the time, price and size fields from the
            // entry, type 2 does both, type 3 decodes an encoded payload of the header's payload
            // size, and any other type skips the entry.
            switch (header.getType()) {
           case 0:
                decodeFields(elementRoot,
                                  header.getExtendedOffset(),
                                  reader.getSubIterator());
                break;

           case 1:
                setTimeFields(elementRoot,
                                   header.getExtendedOffset());
                break;
           case 2:
                decodeTimeAndFields(elementRoot,
                                   header.getExtendedOffset(),
                                   reader.getSubIterator());
                break;
           case 3:
                decode(elementRoot,
                       reader.getStream(),
                       header.getExtendedOffset(),
                       header.getPayloadSize());
                break;
            default:
                LOGGER.log(Level.FINER, "Unsupported tick format: %1$s",
                        Byte.valueOf(header.getType()));
                return false;
            }
        } catch (IOException e) {
            LOGGER.log(Level.FINE, "Error processing tick", e);
            return false;
        }

        return true;
    }

    /**
     * Takes ticks from the end of the list; remaining - 1 is always the index returned.
     */
    private Tick pollLastTick() {
        if (remaining > 0) {
            --remaining;
            return ticks.get(remaining);
        }
        return null;
    }

    private Tick peekFirstTick() {
        return remaining > 0 ? ticks.get(0) : null;
    }

    /**
     * Field ids put the tickid in the upper 16 bits and a slot number in the lower bits: 2 for
     * time, 0 for price and 1 for size. Each field is handled in its own block, so a failure in
     * one still lets the others be set.
     */
    private void setTimeFields(
            ChoiceElement parent,
            int tickid)
    {
        {
            // For example, tickid 5 gives (5 << 16) | 2 = 0x50002.
            int fieldId = (tickid << 16) | 2;
            ElementImpl field = parent.findElementById(fieldId);
            if (field != null) {
                setTimeField(
                        WireValueReader.toTime(
                                reader.getEntry().getTimeSeconds()),
                        field,
                        tickid,
                        fieldId);
            } else {
                LOGGER.log(Level.FINER,
                        "Failed to create field for Time "
                      + "- fieldId: %1%d (%2$s). Not found in definition",
                        new Object[] {
                        Integer.valueOf(fieldId),
                        Integer.toHexString(fieldId),
                });
            }
        }
        {
            int fieldId = (tickid << 16);
            try {
                // getElement is used here instead of findElementById, so a missing price field
                // surfaces as an exception that is caught and logged below.
                parent.getElement(fieldId).setValue(
                        reader.getFloatValue(), 0);
            } catch (Exception e) {
                if (LOGGER.isLoggable(Level.FINER)) {
                    LOGGER.log(Level.FINER,
                               "Failed to create field for tickid: "
                             + tickid
                             + " field: price fieldId: "
                             + fieldId,
                               e);
                }
            }
        }
        {
            int fieldId = (tickid << 16) | 1;
            try {
                parent.getElement(fieldId).setValue(reader.size(), 0);
            } catch (Exception e) {
                if (LOGGER.isLoggable(Level.FINER)) {
                    LOGGER.log(Level.FINER,
                               "Failed to create field for tickid: "
                             + tickid
                             + " field: size fieldId: "
                             + fieldId,
                               e);
                }
            }
        }
    }

    /**
     * Dispatches on the wire type. A field marked empty leaves the element untouched. Enumeration
     * elements get the raw value mapped to a schema constant through setEnumValue, and other
     * elements get a typed setter at index 0. Wire types 12, 17 and anything above 18 are only
     * logged.
     */
    public static void decodeField(ElementImpl element,
            WireValueReader reader, int tickid) throws IOException {
        FieldInfo fieldInfo = reader.getFieldInfo();
        if (fieldInfo.isEmpty()) {
            return;
        }

        switch (fieldInfo.getWireType()) {
        case 0:
        case 1: {
            // Wire types 0 and 1 are both read as a single char.
            char c = reader.readChar();
            
            if (element.isEnumerationType()) {
                setEnumValue(element, new Character(c));
            } else {
                element.setCharValue(c, 0);
            }
            break;
        }
        case 2:
        case 3: {
            short s = reader.readShort();
            if(element.isEnumerationType()) {
                setEnumValue(element, new Short(s));
            } else {
                element.setInt32Value(s, 0);
            }
            break;
        }
        case 4:
        case 5: {
            int i = reader.readInt();
            
            if(element.isEnumerationType()) {
                setEnumValue(element, new Integer(i));
            } else {
                element.setInt32Value(i, 0);
            }
            break;
        }
        case 6: {
            float f = reader.readFloat();
            if(element.isEnumerationType()) {
                setEnumValue(element, new Float(f));
            } else {
                element.setFloat32Value(f, 0);
            }
            break;
        }
        case 7: {
            double d = reader.readDouble();
            if(element.isEnumerationType()) {
                setEnumValue(element, new Double(d));
            } else {
                element.setFloat64Value(d, 0);
            }
            break;
        }
        case 8:
            setDateTimeField(reader.readDate(),
                             element,
                             tickid,
                             fieldInfo.getFieldId());
            break;
        case 9: {
            setHighPrecisionTime(reader.readHighPrecisionTime(),
                                 element,
                                 tickid,
                                 fieldInfo.getFieldId());
            break;
        }
        case 10: {
            int seconds = reader.readInt();
            // values up to one day are a time of day
            if (seconds <= 86400) {
                setTimeField(
                        WireValueReader.toTime(seconds),
                        element,
                        tickid,
                        fieldInfo.getFieldId());
            } else {
                setDateTimeField(
                        WireValueReader.toDatetime(seconds),
                        element,
                        tickid,
                        fieldInfo.getFieldId());
            }
            break;
        }
        case 11:
            // The enum value is stored as int32 directly, without going through setEnumValue even
            // when the element is an enumeration.
            element.setInt32Value(reader.readEnumValue(), 0);
            break;
        case 13:
            element.setStringValue(reader.readString(), 0);
            break;
        case 14:
        case 15: {
                long l = reader.readLong();
                if(element.isEnumerationType()) {
                    setEnumValue(element, new Long(l));
                } else {
                    element.setInt64Value(l, 0);
                }
            }
            break;
        case 16:
            setTimeValue(reader.readDatetime(),
                         element,
                         tickid,
                         fieldInfo.getFieldId());
            break;
        case 18:
            // The 4-byte form is multiplied by 10^9 into picoseconds, so it is read as
            // milliseconds: 1500 becomes 1 second plus 500,000,000,000 ps. The int is widened to
            // long before the product, so even the largest int stays within the range of long.
            if (4 == fieldInfo.getDataLength()) {
                setHighPrecisionTime(reader.readInt()
                                             * 1000L * 1000L * 1000L,
                                     element,
                                     tickid,
                                     fieldInfo.getFieldId());
            }
            else {
                assert (fieldInfo.getDataLength() == 8);
                setHighPrecisionTime(reader.readLong(),
                                     element,
                                     tickid,
                                     fieldInfo.getFieldId());
            }
            break;
        default:
            if (LOGGER.isLoggable(Level.FINE)) {
                int fieldId = fieldInfo.getFieldId();
                LOGGER.log(Level.FINE,
                           "unsupported field format: %1$d "
                         + "tickid: %2$d "
                         + "fieldId: %3$d (%4$s)",
                           new Object[]{
                           Byte.valueOf(fieldInfo.getWireType()),
                           Integer.valueOf(tickid),
                           Integer.valueOf(fieldId),
                           Integer.toHexString(fieldId),
                });
            }
        }
    }

    /**
     * Steps through the field list until the reader is exhausted, looking up each field by its id.
     * Exceptions from decoding a single field, IOException included, are logged and that field is
     * skipped. Only exceptions from isValid, getFieldInfo and next reach the caller.
     */
    private void decodeFields(ChoiceElement parent,
            int tickid,
            WireValueReader reader)
            throws IOException {
        while (reader.isValid()) {
            FieldInfo fieldInfo = reader.getFieldInfo();
            try {
                ElementImpl field =
                    parent.findElementById(fieldInfo.getFieldId());
                if (field != null) {
                    decodeField(field, reader, tickid);
                }
                else if (LOGGER.isLoggable(Level.FINER)) {
                        int fieldId = fieldInfo.getFieldId();
                        LOGGER.log(Level.FINER,
                                   "Failed to create field for "
                                 + "tickid: %1$d fieldId: %2$d (%3$s) wire "
                                 + "datatype: %4$d",
                                   new Object[] {
                                   Integer.valueOf(tickid),
                                   Integer.valueOf(fieldId),
                                   Integer.toHexString(fieldId),
                                   Byte.valueOf(fieldInfo.getWireType()),
                        });
                }
            } catch (Exception ex) {
                if (LOGGER.isLoggable(Level.FINER)) {
                        int fieldId = fieldInfo.getFieldId();
                        LOGGER.log(Level.FINER,
                                   String.format(
                                          "Failed to create field for"
                                        + " tickid: %1$d fieldId: %2$d (%3$s)"
                                        + " wire datatype: %4$d"
                                       , Integer.valueOf(tickid)
                                       , Integer.valueOf(fieldId)
                                       , Integer.toHexString(fieldId)
                                       , Byte.valueOf(fieldInfo.getWireType())),
                                   ex);
                }
            }
            // The reader advances outside the try block, so the loop moves past a field that
            // failed; without this step the same bad field would be read again forever.
            reader.next();
        }
    }

    private void decodeTimeAndFields(
            ChoiceElement parent,
            int tickid,
            WireValueReader reader)
            throws IOException {
        // The time, price and size slots are filled first, then the entry's field list.
        setTimeFields(parent, tickid);
        decodeFields(parent, tickid, reader);
    }

    /**
     * One TickDataReader is created on the first call and refilled for every later entry. A BER
     * payload of non-zero length is written into the tree by SchemaEncodeHelper. Extended fields
     * after it are decoded like a type 0 field list, so non-BER payloads contribute only those
     * extended fields.
     */
    void decode(ChoiceElement parent,
            BerInput stream,
            int tickid,
            int fieldSize)
            throws IOException {
        if (encodedReader == null) {
            encodedReader =
                new TickDataReader(
                        stream,
                        fieldSize);

        } else {
            encodedReader.read(
                    stream,
                    fieldSize);
        }

        if (encodedReader.getSchemaType() == EncodingType.BER
                && encodedReader.getPayloadLength() > 0) {
            SchemaEncodeHelper.encode(
                    encodedReader.getTickData(),
                    parent);
        }

        if (encodedReader.hasExtendedLength()) {
            decodeFields(parent,
                              tickid,
                              encodedReader.getSubIterator());

        }
    }

    private static void setTimeField(
            Datetime datetime,
            ElementImpl field,
            int tickid,
            int fieldId) {

        // Any failure is logged at FINER and swallowed, so one bad time value does not stop the
        // rest of the entry.
        try {
            setDatetimeValue(field, datetime);
        }
        catch (Exception e) {
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.log(Level.FINER,
                           "Failed to create field for tickid: "
                         + tickid
                         + " Time - fieldId: "
                         + fieldId
                         + "("
                         + Integer.toHexString(fieldId)
                         + ")",
                           e);
            }
        }
    }

    private static void setDateTimeField(
            Datetime datetime,
            ElementImpl field,
            int tickid,
            int fieldId) {

        // Same handling as setTimeField: the value is set through setDatetimeValue, and any
        // failure is only logged.
        try {
            setDatetimeValue(field, datetime);
        }
        catch (Exception e) {
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.log(Level.FINER,
                           "Failed to create field for tickid: "
                         + tickid
                         + " Time - fieldId: "
                         + fieldId
                         + "("
                         + Integer.toHexString(fieldId)
                         + ")",
                           e);
            }
        }
    }

    // hpTime is a time of day in picoseconds
    private static void setHighPrecisionTime(
            long hpTime,
            ElementImpl field,
            int tickid,
            int fieldId) {
        // Picoseconds per minute (6 × 10^13); the next constant is picoseconds per second (10^12).
        final long PICOSEC_TO_MINUTE =
                60L * 1000 * 1000 * 1000 * 1000;
        final long PICOSEC_TO_SECS =
                1000L * 1000 * 1000 * 1000;

        try {
            // Example: 3,723,500,000,000,000 ps (1 h 2 min 3.5 s) divided by 6 × 10^13 gives 62
            // minutes, so hours = 1 and min = 2. Dividing by 10^12 gives 3723 s, and 3723 % 60 =
            // 3. The remainder less_sec = 500,000,000,000. Hours are not wrapped at 24.
            int hours = (int) (hpTime / PICOSEC_TO_MINUTE / 60);
            int min = (int) ((hpTime / PICOSEC_TO_MINUTE) % 60);
            int sec = (int)
                    ((hpTime / PICOSEC_TO_SECS) % 60);
            long less_sec = hpTime % PICOSEC_TO_SECS;

            Datetime dt = new Datetime(hours, min,
                    sec, 0);
            // The fourth constructor argument is 0, and the whole sub-second remainder is set
            // separately as picoseconds.
            dt.setPicosecond(less_sec);
            setDatetimeValue(field, dt);

        } catch (Exception e) {
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.log(Level.FINER,
                           "Failed to create High Precision time field "
                         + "for tickid: "
                         + tickid
                         + " Time - fieldId: "
                         + fieldId
                         + "("
                         + Integer.toHexString(fieldId)
                         + ")",
                           e);
            }
        }
    }
    private static void setTimeValue(
            Datetime time,
            ElementImpl field,
            int tickid,
            int fieldId) {
        // Same handling as setTimeField; this one is used for wire type 16.
        try {
            setDatetimeValue(field, time);
        }
        catch (Exception e) {
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.log(Level.FINER,
                           "Failed to create field for tickid: "
                         + tickid
                         + " Time - fieldId: "
                         + fieldId
                         + "("
                         + Integer.toHexString(fieldId)
                         + ")",
                           e);
            }
        }
    }

    private static void setDatetimeValue(
            ElementImpl field,
            Datetime dt)
            throws IndexOutOfBoundsException,
                   InvalidConversionException {
        // A null field is ignored. Enumeration fields receive the Datetime through setEnumValue,
        // and all others get it at index 0.
        if (field != null) {
            if(field.isEnumerationType()){
                setEnumValue(field, dt);
            } else {
                field.setDatetimeValue(dt, 0);
            }
        }
    }

    /**
     * For STRING constant lists the value is treated as a position, and only an Integer is
     * accepted: a Short, Character or any other type leaves idx at -1. Other lists are matched by
     * raw value. When no constant matches, the miss is logged at FINEST and the element is left
     * unset.
     */
    private static void setEnumValue(ElementImpl field, Object value){
        ConstantListImpl list =
            field.getSchemaType().constantList();
        SchemaConstant constant = null;
        if(list.datatype() == Schema.Datatype.STRING){
            int idx = -1;
            try {
                idx = ((Integer)value).intValue();
            } catch (ClassCastException ex) {
                // swallow if cannot convert
            }
            constant = (SchemaConstant)list.constantAt(idx);
        } else {
            constant = list.constantForRawValue(value);
        }
        if(null == constant){
            if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.log(Level.FINEST,
                           "Failed to find enum constant for value: %1$s "
                         + "while processing %2$s",
                           new Object[] {
                           value,
                           field.getSchemaType().name(),
                });
            }

            return;
        }
        field.setEnumerationValue((Constant) constant, 0);
    }

    /**
     * With resolveTypeMapping, the lookup uses the context's admin service instead of the context
     * itself. A definition carrying the msgTypeMapping property is then replaced by the definition
     * it names. If that name is not found, the unmapped definition is kept and the miss is logged.
     * A null context, or a null admin service, gives null.
     */
    private ElementDefinition findEventDefinition(
            RequestMessage requestMessage,
            int event_id) {
        ElementDefinition definition = null;

        if (null != requestMessage && resolveTypeMapping) {
            requestMessage = requestMessage.getAdminService();
        }
        
        if (null != requestMessage) {
            definition = requestMessage.findEventDefinitionById(event_id);

            if (null == definition) {
                LOGGER.log(Level.FINE,
                           "Failed to find event definition for %1$d . "
                         + "Ignoring tick",
                           Integer.valueOf(event_id));
            }

            if (resolveTypeMapping && definition != null) {
                String mappedType = definition.getProperty(
                        MSG_TYPE_MAPPING_NAME);

                if (mappedType != null) {
                    try {
                        definition =
                            requestMessage.getDefinition(mappedType);
                    } catch (NotFoundException ex) {
                         LOGGER.log(Level.FINE, "", ex);
                    }
                }
            }
        }
        return definition;
    }

    /**
     * With conflation, one message gets the correlation IDs of every tick in list order, and
     * remaining is zeroed because all ticks are covered. Without it, the message gets only the
     * tick just taken.
     */
    private EventImpl createMessage(ChoiceElement root, Tick tick) {
        EventImpl message;
        if (conflate) {
            ArrayList<CorrelationID> buffers =
                    new ArrayList<CorrelationID>(ticks.size());
            for (Tick t : ticks) {
                buffers.add(t.getCorrelationId());
            }
            message =
                    new EventImpl(
                            root,
                            buffers,
                            tick.getSubscriptionString(),
                            tick.getContext());

            remaining = 0;
        } else {
            message =
                    new EventImpl(
                            root,
                            tick.getCorrelationId(),
                            tick.getSubscriptionString(),
                            tick.getContext());
        }
        return message;
    }

    /**
     * Builds the next message over the previous message's root element and service, so every
     * message from one entry shares one element tree. The sequence number is read again from the
     * reader's current entry. This is called only while valid, when currentMessage is non-null.
     */
    private boolean nextTickInMessage() {
        Tick tick = pollLastTick();

        if (tick == null) {
            return false;
        }

        currentMessage =
                new EventImpl(
                        currentMessage.getRootElement(),
                        tick.getCorrelationId(),
                        tick.getSubscriptionString(),
                        currentMessage.getServiceImpl());
        currentMessage.setSequenceNumber(Long.valueOf(reader.getEntry().getSequenceNumber()));
        return true;
    }

    private boolean valid;
    private boolean conflate;
    private SchemaMap schemaMap;
    /**
     * The number of ticks in the current entry not yet turned into messages.
     */
    private int remaining;
    private List<Tick> ticks;
    private BerEntryReader reader;
    private EventImpl currentMessage;
    /**
     * Created on the first type-3 entry by decode and reused for every later one.
     */
    private TickDataReader encodedReader;
    private final boolean validatedOnly;
    private final boolean resolveTypeMapping;
    /**
     * The property that findEventDefinition reads to redirect to a mapped message type.
     */
    private static final Name MSG_TYPE_MAPPING_NAME =
        Name.getName("msgTypeMapping");
    private static final Logger LOGGER =
        LoggerFactory.getLogger("blpapi.SubscriptionDataIterator");
}
