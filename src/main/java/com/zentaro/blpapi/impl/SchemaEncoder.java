/*
 * Reads one BER-encoded value from the stream, using a supplied object as a template for the
 * value's type. transform reads the tag class, which must be 0, then the constructed flag and the
 * tag number. It compares that tag number with what ElementSizes expects for the template and the
 * element definition. It then hands the stream, the template and the shared read state to the
 * matching BerElementDecoder method. Immutable templates give back a new value. A Datetime,
 * Attributes2 or Choice template is decoded into itself, or into a copy when copyOnManipulate is
 * set. Stream IOExceptions are rethrown as RuntimeException.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Datetime;

import java.io.IOException;

/**
 * Provides the decoder implementation for the schema.
 */
class SchemaEncoder implements Transformer {
    private BerInput stream;

    /**
     * Taken from the definition's isRepeated() and passed as the signedness argument to the byte,
     * bytes, short, int and long decoders.
     */
    private boolean isSigned;

    /**
     * Taken from the definition's getLength() and passed to every decoder. In transform, a local
     * of the same name holds the tag number read from the stream, and only that local is compared
     * with the expected value.
     */
    private int tagNumber;

    /**
     * When true, Datetime, Attributes2 and Choice templates are copied before decoding, so the
     * caller's object is left unchanged.
     */
    private boolean copyOnManipulate;

    private Timestamp datetimeOptions;

    /**
     * One read state is created per encoder and shared by every transform call; getDecodedLength
     * reports its position.
     */
    private BerUtil.ReadState decodeState;
    
    private AttributeDefinition elementDef;

    /**
     * Constructor
     * @param stream
     * @param copyOnManipulate
     * @param elementDef
     */
    public SchemaEncoder(
            BerInput stream, 
            boolean copyOnManipulate,
            AttributeDefinition elementDef) {
        this.stream = stream;
        this.tagNumber = elementDef.getLength();
        this.isSigned = elementDef.isRepeated();
        this.copyOnManipulate = copyOnManipulate;
        this.datetimeOptions = elementDef.getHandler();
        this.decodeState = new BerUtil.ReadState();
        this.elementDef = elementDef;
    }

    /**
     * The type checks are tried in order, so a value that is both Attributes2 and Choice is
     * decoded as Attributes2. Null and unsupported types throw IllegalArgumentException directly
     * rather than being wrapped.
     */
    public Object transform(Object value) {
        /*check for null object*/
        if (value == null) {
            throw new IllegalArgumentException("Null universal element");
        }

        /*call appropriate method based on instance of object passed*/
        try {
            /*check for tag class*/
            int tagClass = BerUtil.readTagClass(stream);
            if (tagClass != 0) {
                throw new IOException("Unexpected tagClass in stream");
            }
            int tagConstructed = BerUtil.readTagConstructed(stream);
            // The tag class and constructed flag are read before the type is checked, so the
            // stream has moved forward even when an exception follows.
            int tagNumber = BerUtil.readTagNumber(stream, this.decodeState);
            
            /*check if its boolean*/
            if (value instanceof Boolean) {
                boolean boolValue = ((Boolean)value).booleanValue();
                int expectedTagNumber = ElementSizes.sizeOfBoolean(boolValue, this.elementDef);
                if (expectedTagNumber != tagNumber) {
                    throw new IOException("Unexpected tagNumber in stream");
                }
                
                return BerElementDecoder.decodeBoolean(
                        stream, 
                        boolValue, 
                        tagConstructed,
                        this.tagNumber, 
                        decodeState);  
            }
            
            if (value instanceof Byte) {
                byte byteValue = ((Byte)value).byteValue();
                int expectedTagNumber = ElementSizes.sizeOfByte(byteValue, this.elementDef);
                if (expectedTagNumber != tagNumber) {
                    throw new IOException("Unexpected tagNumber in stream");
                }
                
                return new Byte(BerElementDecoder.decodeByte(
                        stream, 
                        byteValue, 
                        tagConstructed,
                        this.tagNumber, 
                        this.isSigned,
                        decodeState));
            }

            if (value instanceof byte[]) {
                byte[] bytes = (byte[])value;
                int expectedTagNumber = ElementSizes.sizeOfBytes(bytes, this.elementDef);
                if (expectedTagNumber != tagNumber) {
                    throw new IOException("Unexpected tagNumber in stream");
                }
                
                value = BerElementDecoder.decodeBytes(
                        stream, 
                        bytes,
                        tagConstructed,
                        this.tagNumber, 
                        this.isSigned,
                        decodeState);
                return value;
            }

            if (value instanceof Short) {
                short shortValue = ((Short)value).shortValue();
                int expectedTagNumber = ElementSizes.sizeOfShort(shortValue, this.elementDef);
                if (expectedTagNumber != tagNumber) {
                    throw new IOException("Unexpected tagNumber in stream");
                }
                
                return new Short(BerElementDecoder.decodeShort(
                        stream, 
                        shortValue, 
                        tagConstructed,
                        this.tagNumber, 
                        this.isSigned,
                        decodeState));
            }

            if (value instanceof Integer) {
                int intValue = ((Integer)value).intValue();
                int expectedTagNumber = ElementSizes.sizeOfInt(intValue, this.elementDef);
                if (expectedTagNumber != tagNumber) {
                    throw new IOException("Unexpected tagNumber in stream");
                }
                
                return new Integer(BerElementDecoder.decodeInt(
                        stream, 
                        intValue, 
                        tagConstructed,
                        this.tagNumber, 
                        this.isSigned,
                        decodeState));
            }
            
            if (value instanceof Long) {
                long longValue = ((Long)value).longValue();
                int expectedTagNumber = ElementSizes.sizeOfLong(longValue, elementDef);
                if (expectedTagNumber != tagNumber) {
                    throw new IOException("Unexpected tagNumber in stream");
                }
                
                return new Long(BerElementDecoder.decodeLong(
                        stream, 
                        longValue, 
                        tagConstructed,
                        this.tagNumber, 
                        this.isSigned,
                        decodeState));
            }
            
            if (value instanceof Float) {
                float floatValue = ((Float)value).floatValue();
                int expectedTagNumber = ElementSizes.sizeOfFloat(floatValue, elementDef);
                if (expectedTagNumber != tagNumber) {
                    throw new IOException("Unexpected tagNumber in stream");
                }
                
                return new Float(BerElementDecoder.decodeFloat(
                        stream, 
                        floatValue, 
                        tagConstructed,
                        this.tagNumber, 
                        decodeState));
            }
            
            if (value instanceof Double) {
                double doubleValue = ((Double)value).doubleValue();
                int expectedTagNumber = ElementSizes.sizeOfDouble(doubleValue, elementDef);
                if (expectedTagNumber != tagNumber) {
                    throw new IOException("Unexpected tagNumber in stream");
                }
                
                return new Double(BerElementDecoder.decodeDouble(
                        stream, 
                        doubleValue, 
                        tagConstructed,
                        this.tagNumber, 
                        decodeState));
            }
            
            if (value instanceof String) {
                String stringValue = (String)value;
                int expectedTagNumber = ElementSizes.sizeOfString(stringValue, elementDef);
                if (expectedTagNumber != tagNumber) {
                    throw new IOException("Unexpected tagNumber in stream");
                }
                
                return BerElementDecoder.decodeStringValue(
                        stream, 
                        stringValue, 
                        tagConstructed,
                        this.tagNumber, 
                        decodeState);
            }
      
            if (value instanceof Datetime) {
                Datetime dtValue = (Datetime)value;
                if (copyOnManipulate) {
                    // Cloning here means the decode fills the copy and that copy is returned.
                    dtValue = (Datetime)dtValue.clone();
                }
                // A Datetime may have several valid tag numbers; the read value only has to equal
                // one of them.
                int expectedTagNumbers[] = ElementSizes.sizeOfDatetime(dtValue, elementDef);
                boolean match = false;
                for (int tagLength : expectedTagNumbers) {
                    if (tagLength == tagNumber) {
                        match = true;
                    }
                }
                if (!match) {
                    throw new IOException("Unexpected tagNumber in stream");
                }
                
                BerElementDecoder.decodeDatetime(
                        stream, 
                        dtValue, 
                        tagConstructed,
                        this.tagNumber, 
                        datetimeOptions,
                        decodeState);
                return dtValue;
            }
            
            if (value instanceof Attributes2) {
                Attributes2 attrValue = (Attributes2)value;
                if (copyOnManipulate) {
                    // If the value cannot be cloned, the copy is a newly default-constructed
                    // instance, so it does not carry the original's field values.
                    attrValue = (Attributes2)copyElement(attrValue);
                }
                int expectedTagNumber = ElementSizes.sizeOfComplex(attrValue, elementDef);
                if (expectedTagNumber != tagNumber) {
                    throw new IOException("Unexpected tagNumber in stream");
                }
                
                BerElementDecoder.decodeSequence(
                        stream, 
                        attrValue, 
                        tagConstructed,
                        this.tagNumber, 
                        decodeState);                
                return attrValue;
            }
            
            if (value instanceof Choice) {
                Choice choiceValue = (Choice)value;
                // Without copyOnManipulate, copyChoice is the caller's own object and is decoded
                // in place.
                Choice copyChoice = choiceValue;
                if (copyOnManipulate) {
                    copyChoice = (Choice)copyElement(choiceValue);
                }
                int expectedTagNumber = ElementSizes.sizeOfComplex(copyChoice, elementDef);
                if (expectedTagNumber != tagNumber) {
                    throw new IOException("Unexpected tagNumber in stream");
                }
                
                BerElementDecoder.decodeChoice(
                        stream, 
                        copyChoice, 
                        tagConstructed,
                        this.tagNumber, 
                        decodeState);                
                return copyChoice;
            }
            
            /*throw exception for unsupported object type*/
            throw new IllegalArgumentException("Unsupported object type for manipulate"
                    + value.getClass());
        }
        catch (IOException e) {
            // Only IOExceptions are wrapped, including the tag-mismatch and copy failures raised
            // above.
            throw new RuntimeException("IOException in decode", e);
        }
    }

    public int getDecodedLength() {
        return decodeState.position;
    }
    
    /**
     * Tries clone first and falls back to a no-argument constructor when clone throws
     * CloneNotSupportedException. Reflection failures become IOException, which transform wraps in
     * RuntimeException.
     */
    private static Object copyElement(Resettable value)
    throws IOException {
        try {
            return value.clone();
        }
        catch (CloneNotSupportedException cnse) {
            try {
                return value.getClass().newInstance();
            }
            catch (IllegalAccessException iae) {
                throw new IOException("Default construct failed for "
                        + value.getClass().getName() + " " + iae.getMessage());
            }
            catch (InstantiationException ie) {
                throw new IOException("Default construct failed for "
                        + value.getClass().getName() + " " + ie.getMessage());
            }
        }                
    }
    
}
