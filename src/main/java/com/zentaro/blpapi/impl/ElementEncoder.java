/*
 * Encodes one non-array schema element into a growing byte buffer as a field header followed by
 * its value bytes. encodeElement first replaces an enumeration's datatype with the datatype behind
 * it, then switches on the datatype code. A null element gets only a null header; any other gets a
 * header from FieldInfo and then its value, with datetimes passed to writeDatetime. Output builds
 * up across calls until clear() is called, and size() and getBuffer() expose what has been written
 * so far.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Datetime;
import com.zentaro.blpapi.InvalidConversionException;
import com.zentaro.blpapi.Schema;

import java.io.IOException;

public class ElementEncoder {
	/**
     * Creates an {@link ElementEncoder} with its own output buffer.
     */
    
    public ElementEncoder() {
    	// This buffer is the only output; FieldInfo writes every header into it, and the cases
    	// below append their value bytes after that header.
    	this.buffer = new ChunkedByteOutput(1024);
    	this.encoder = new FieldInfo();
    }
    
    /**
     * Used for null elements: only the header is written and no value bytes follow, which is why
     * each null branch returns at once instead of breaking.
     */
    private void writeHeader(
            byte fieldType,
            int fieldId) throws IOException
    {
        encoder.writeNullField(buffer, fieldType, fieldId);
    } 
    
    /**
     * Appends exactly one element and never resets the buffer, so successive calls add to the same
     * output.
     */
    public void encodeElement(ElementImpl elementImpl) throws IOException {
    	assert(!elementImpl.isArray());
    	int fieldId = elementImpl.getFieldId();

    	// Enumerations are treated as their underlying type.
        //
    	boolean isEnum = false;
        Schema.Datatype datatype = elementImpl.datatype();
        if (datatype == Schema.Datatype.ENUMERATION) {
            isEnum = true;
            // From here on `datatype` is the enumeration's datatype, and `isEnum` makes each case
            // read its value through getValueAsEnumeration instead of the direct getter.
            datatype = elementImpl.getDefinition().
                    getTypeDef().enumeration().datatype();
        }
        
        switch(datatype.intValue()) {
        case 1: { // char
        	byte typeId = 0;
        	if (elementImpl.isNull()) {
        		writeHeader(typeId, fieldId);
        		return;
        	}
        	// In every case here, the value passed as `nameId` equals the number of data bytes
        	// written after the header, e.g. 4 for one int and 8 for a long.
        	int nameId = 4;
        	char value;
        	if(isEnum)
        	{
        		value = elementImpl.getValueAsEnumeration().getValueAsChar();
        	}
        	else {
        		value = elementImpl.getValueAsChar();        		
        	}
        	encoder.writeFieldHeader(buffer, typeId, fieldId, nameId);
        	// The byte cast keeps only the char's low eight bits, and the shift puts them in the
        	// top byte of the int; e.g. 'A' (65) is written as 65 << 24.
        	buffer.writeInt((byte) value << 24);        
        	break;
        }
        case 2: { // date
            byte typeId = 8;
            if (elementImpl.isNull()) {
            	writeHeader(typeId, fieldId);
                return;
            }
            int nameId = 4;
            Datetime value;
            if(isEnum)
            {
            	value = elementImpl.getValueAsEnumeration().getValueAsDatetime();
            }
            else {
            	value = elementImpl.getValueAsDate();
            }
            
            // Packs the date as decimal digit groups: year times 10000, plus month times 100, plus
            // day, so month 12 and day 31 add 1231.
            int nativeValue = value.year() * 10000 + value.month() * 100 + value.dayOfMonth();
            encoder.writeFieldHeader(buffer, typeId, fieldId, nameId);
            buffer.writeInt(nativeValue);
            break;
        }
        case 3: { // datetime
            byte typeId = 16;
            if (elementImpl.isNull()) {
                writeHeader(typeId, fieldId);
                return;
            }
            int nameId = 8;
            Datetime value;
            if(isEnum) 
            {
            	value = elementImpl.getValueAsEnumeration().getValueAsDatetime();
            }
            else {
            	value = elementImpl.getValueAsDatetime();
            }
            encoder.writeFieldHeader(buffer, typeId, fieldId, nameId);
            // writeDatetime writes an int and two shorts, 4 + 2 + 2 = 8 bytes, matching the 8
            // passed to the header.
            writeDatetime(  value);
            break;
        }
        case 5: { // float32
            byte typeId = 6;
            if (elementImpl.isNull()) {
                writeHeader(typeId, fieldId);
                return;
            }
            int nameId = 4;
            float value;
            if(isEnum){
            	value = elementImpl.getValueAsEnumeration().getValueAsFloat32();
            }
            else {
            	value = elementImpl.getValueAsFloat32();
            }
            encoder.writeFieldHeader(buffer, typeId, fieldId, nameId);
            buffer.writeFloat(value);
            break;
        }
        case 6: { // float64
            byte typeId = 7;
            if (elementImpl.isNull()) {
                writeHeader(typeId, fieldId);
                return;
            }
            int nameId = 8;
            double value;
            if(isEnum) {
            	value = elementImpl.getValueAsEnumeration().getValueAsFloat64();
            }
            else {
            	value = elementImpl.getValueAsFloat64();
            }
            encoder.writeFieldHeader(buffer, typeId, fieldId, nameId);
            buffer.writeDouble(value);
        	break;
        }
        case 7: { // int32
            byte typeId = 4;
            if (elementImpl.isNull()) {
                writeHeader(typeId, fieldId);
                return;
            }
            int nameId = 4;
            int value;
            if(isEnum) {
            	value = elementImpl.getValueAsEnumeration().getValueAsInt32();
            }
            else {
            	value = elementImpl.getValueAsInt32();
            }
            encoder.writeFieldHeader(buffer, typeId, fieldId, nameId);
            buffer.writeInt(value);
        	break;
        }
        case 8: { // int64
            byte typeId = 14;
            if (elementImpl.isNull()) {
                writeHeader(typeId, fieldId);
                return;
            }
            int nameId = 8;
            long value;
            if(isEnum) {
            	value = elementImpl.getValueAsEnumeration().getValueAsInt64();
            }
            else {
            	value = elementImpl.getValueAsInt64();
            }
            encoder.writeFieldHeader(buffer, typeId, fieldId, nameId);
            buffer.writeLong(value);
        	break;
        }
        case 9: { // string
            byte typeId = 13;
            if (elementImpl.isNull()) {
                writeHeader(typeId, fieldId);
                return;
            }
            byte[] value;
            if(isEnum){
            	// Enumerated strings are written as an int field holding
            	// the constant's id in the schema.
            	int nameId = elementImpl.getSchemaType().constantList().indexOf(
            	        (SchemaConstant) elementImpl.getValueAsEnumeration());

            	// The header uses type 4 with 4-byte data in place of the string type 13.
            	encoder.writeFieldHeader(buffer, (byte) 4, fieldId, 4);
                buffer.writeInt(nameId);
            	break;
            }
            else {
            	value = elementImpl.getValueAsString().getBytes("UTF-8");
            }
            // Rounds length + 1 up to a multiple of 4, so at least one zero byte always follows
            // the text; e.g. 5 bytes gives 6 + 3 = 9, and 9 & ~3 = 8.
            int nameId = ((int) ((value.length + 1) + 3)) & ~3;
            encoder.writeFieldHeader(buffer, typeId, fieldId, nameId);
            buffer.writeBytes(value);
        	// Pads with nameId - value.length zero bytes, which is 3 in the 5-byte example above.
        	for (int i = 0; i < nameId - value.length; i++) {
        		buffer.writeByte(0);
        	}
            break;
        }
        case 10: { // time
            byte typeId = 10;
            if (elementImpl.isNull()) {
                writeHeader(typeId, fieldId);
                return;
            }
            int nameId = 4;
            Datetime value;
            
            if(isEnum) {
            	value = elementImpl.getValueAsEnumeration().getValueAsDatetime();
            }
            else {
            	value = elementImpl.getValueAsTime();
            }
            // Counts the seconds in the time of day; e.g. 1:02:03 gives 3600 + 120 + 3 = 3723.
            int nativeValue = value.hour() * 3600 + value.minute() * 60 + value.second();
            encoder.writeFieldHeader(buffer, typeId, fieldId, nameId);
            buffer.writeInt(nativeValue);
            break;
        }
        case 0: { // bool
            byte typeId = 13;
            if (elementImpl.isNull()) {
                writeHeader(typeId, fieldId);
                return;
            }
            int nameId = 4;
            boolean value;
            if(isEnum)
            {
            	// Boolean enumerations have no encoding here and fail before anything is written.
            	throw new InvalidConversionException("Cannot support an enumeration of "
            	        + elementImpl.datatype().toString() + " type");
            }
            else {
            	value = elementImpl.getValueAsBool();
            }
            // Same layout as char: true puts 1 in the top byte of the int, and false writes 0.
            int nativeValue = value ? 0x01 << 24 : 0x00;
            encoder.writeFieldHeader(buffer, typeId, fieldId, nameId);
            buffer.writeInt(nativeValue);
            break;
        }
        case 257: {
            throw new InvalidConversionException("Cannot reach here");
        }
        case 256:
        case 258:
        case 259: {
            throw new UnsupportedOperationException("Cannot encode a composite or choice type.");
        }
        default: {
            throw new UnsupportedOperationException("Invalid type " + elementImpl.datatype().toString());
        }
        }
    }
    
    /**
     * Rebuilds the value with a zero offset so that calendar() reads its fields as UTC, then
     * shifts by the real offset when one is present.
     */
    private void writeDatetime(Datetime dttm) throws IOException {
        Datetime tmpdttm = new Datetime(
                dttm.year(),
                dttm.month(),
                dttm.dayOfMonth(),
                dttm.hour(),
                dttm.minute(),
                dttm.second(),
                dttm.milliSecond());
        tmpdttm.setTimezoneOffsetMinutes (0);
        int offset = 0;

        // Part 1 marks a timezone offset.
        if (dttm.hasParts(1)) {
            offset = dttm.timezoneOffsetMinutes();
        }

        // An offset of 60 minutes subtracts 60 * 60 * 1000 = 3,600,000 ms from the UTC reading.
        long offsetMilliseconds = offset * 60 * 1000;
        long milliseconds = tmpdttm.calendar().getTimeInMillis() - offsetMilliseconds;
        // Splits the milliseconds into whole seconds and the rest; e.g. 1,234,567 ms gives 1234
        // seconds and 567 ms, followed by the offset in minutes.
        buffer.writeInt((int) (milliseconds / 1000));
        buffer.writeShort((int) (milliseconds % 1000));
        buffer.writeShort(offset);
    }
    
    /**
     * Empties the buffer so that the same encoder can build a new output.
     */
    public void clear() {
    	buffer.clear();
    }
    
    public int size() {
    	return buffer.size();
    }
    
    /**
     * Returns the buffer object itself, so later encodeElement or clear calls change what the
     * caller holds.
     */
    public ChunkedByteOutput getBuffer() {
    	return buffer;
    }

    /**
     * Used only to write field headers into `buffer`.
     */
    private FieldInfo encoder;
    private ChunkedByteOutput buffer;
}
