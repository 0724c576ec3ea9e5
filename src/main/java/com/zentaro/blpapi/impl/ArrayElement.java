/*
 * Holds the values of one array field in a single list: boxed scalars, byte arrays or Datetime
 * objects for simple types, SchemaConstant entries for enumerations, and nested ChoiceElement or
 * ChoiceElement2 objects for SEQUENCE or CHOICE arrays. Values enter through the append methods
 * (index -1), the setXAt setters, appendNewElement, or addValue reading through a Transformer. The
 * typed getters turn cast and null failures into InvalidConversionException. encodeValues hands a
 * range of values to an ObjectSizer through one loop per datatype and returns 0 or a nonzero code.
 * The range set by setRange persists across calls and is not cleared by reset.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Constant;
import com.zentaro.blpapi.ConstantsList;
import com.zentaro.blpapi.Datetime;
import com.zentaro.blpapi.InvalidConversionException;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.Schema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ArrayElement extends ElementImpl implements ElementContainer {
    private ArrayList<Object> values; // contains only atomic values or
                         // elements
  
    private static final Integer INTEGER_ZERO = new Integer(0);
    /**
     * Failures that are swallowed or turned into return codes are logged here, mostly at FINE.
     */
    private static final Logger logger = 
        LoggerFactory.getLogger("blpapi.ElementImplArray");
    // optional bounds used by encodeValues(ObjectSizer); negative means the whole array
    private int rangeStart = -1;
    private int rangeEnd   = -1;
    private static ElementDefinition unusedDefinition;
    
    /**
     * Only the initial capacity of the list depends on the definition, and the list always starts
     * empty. Unbounded (-1) or large (over 10) arrays reserve maxValues only when it is at most
     * twice minValues; otherwise they reserve minValues. Small bounded arrays reserve maxValues.
     * Examples: max 20 and min 12 gives 20; max 20 and min 5 gives 5; max -1 and min 3 gives 3;
     * max 4 gives 4.
     */
    public ArrayElement(ElementDefinition definition, boolean readOnly) {
        super(readOnly, definition);
        if (definition.maxValues() == -1 || 
                        definition.maxValues() > 10) {
            if (definition.maxValues() != -1 &&
                definition.maxValues() <= definition.minValues() * 2)
                values = new ArrayList<Object>(definition.maxValues());
            else
                values = new ArrayList<Object>(definition.minValues());
        }
        else
            values = new ArrayList<Object>(definition.maxValues());
    }

    /**
     * The list built by this(...) is replaced at once by one sized to the source. Entries are
     * copied by reference, so nested elements and mutable values such as byte arrays or Datetime
     * objects are shared with the source array. The range bounds are not copied and start at -1.
     */
    public ArrayElement(ArrayElement arrayElement) {
        this(arrayElement.getDefinition(), arrayElement.readOnly);
        values = new ArrayList<Object>(arrayElement.values.size());
        
        int numValues = arrayElement.values.size();
        for (int i = 0; i < numValues; ++i)
            values.add(arrayElement.values.get(i));
    }

    public boolean isArray() {
        return true;
    }
    
    public int numValues() {
        return values.size();
    }
    
    /**
     * An array element never reports null: an empty array is one with zero values, and setToNull
     * always throws.
     */
    public boolean isNull() {
        return false;
    }

    public void setToNull() {
        throw new InvalidConversionException("Could not set field "
                + name() + " to null");
    }
    
    /**
     * Matches when the constant's getRawValue() value equals the stored object. An index outside the list
     * throws from ArrayList.get.
     */
    public boolean isEqualTo(Constant constant, int index) {
        Object object = values.get(index);

        return ((SchemaConstant) constant).getRawValue().equals(
                object);
    }

    /**
     * Returns the first constant in list order whose getRawValue() value equals the stored object. Throws
     * NotFoundException if none matches.
     */
    public Constant findConstant(ConstantsList constants, int index) {
        Object object = values.get(index);
        int numConstants = constants.numConstants();
        for (int j = 0; j < numConstants; j++) {
            if (((SchemaConstant) constants.constantAt(j)).getRawValue()
                    .equals(object)) { return constants.constantAt(j); }
        }
        throw new NotFoundException("Constant: " + toString()
                + " not present in the specified list.");
    }

    /**
     * An index at or past the end is rejected with a message giving the count. A negative index is
     * left to ArrayList.get, which throws IndexOutOfBoundsException. A scalar entry fails the cast
     * and becomes InvalidConversionException.
     */
    public ElementImpl getElementOrThrow(int index) {

        if (index >= numValues()) {
            throw new IndexOutOfBoundsException("Invalid index: " + index
                    + " numValues = " + numValues());
        }
        try {
            return (ElementImpl) values.get(index);
        } catch (ClassCastException e) {
            throw new InvalidConversionException("Cannot convert " + datatype()
                    + " to element");
        } catch (NullPointerException e) {
            throw new InvalidConversionException("Null Element");
        }
    }

    protected void printTo(IndentingWriter stream) throws IOException {
        try {
            stream.indent();
            stream.write(name().toString());
            if (isNull()) {
                stream.write("[] = ");
                stream.newLine();
            }
            else {
                stream.write("[] = {");
                stream.increaseIndent();
                // Only the first entry is checked, because the indent is written once and all
                // scalars then share that one line.
                if (values.size() > 0
                        && !(values.get(0) instanceof ElementImpl)) {
                    stream.indent();
                }
                int numValues = values.size();
                for (int i = 0; i < numValues; i++) {
                    Object elementOrValue = values.get(i);
                    if (elementOrValue instanceof ElementImpl) {
                        ((ElementImpl) elementOrValue).printTo(stream);
                    }
                    else {
                        stream.write(elementOrValue.toString());
                        if (i < (values.size() - 1)) {
                            stream.write(", ");
                        }
                        else {
                            stream.newLine();
                        }
                    }

                }
                stream.decreaseIndent();
                stream.indent();
                stream.write("}");
                stream.newLine();
            }
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            stream.write(" #error! ]");
            stream.newLine();
        }
    }

    /**
     * The new element is already in the list when it is returned, so the caller fills it in place.
     */
    public ElementImpl appendNewElement() {

        ElementImpl newElem = createElement();
        values.add(newElem);
        return newElem;
    }

    /**
     * Only CHOICE and SEQUENCE arrays can create elements. The new element gets the same getDefinition() and
     * readOnly as this array. Arrays of simple types always throw here.
     */
    private ElementImpl createElement() {
        Schema.Datatype type = datatype();

        if (unusedDefinition == null) {
        }

        if (type == Schema.Datatype.CHOICE) {
            return new ChoiceElement2(getDefinition(), this.readOnly);
        } 
        else if (type == Schema.Datatype.SEQUENCE) {
            return new ChoiceElement(getDefinition(), this.readOnly);
        } 

        throw new UnsupportedOperationException("Cannot appendElement to an array of simple type use appendValue instead");
    }
    
    /**
     * Each append calls the typed setter with index -1, the index that setValueAt treats as
     * append. Only IndexOutOfBoundsException is caught and logged at FINE, so that failure is
     * silent for the caller; conversion and other exceptions still reach the caller.
     */
    public void appendBool(boolean v) {
        try {
            setBoolValue(v, -1);
        } catch (IndexOutOfBoundsException ex) {
            logger.log(Level.FINE, "Error appending", ex);
        }
    }

    public void appendChar(char v) {
        try {
            setCharValue(v, -1);
        } catch (IndexOutOfBoundsException ex) {
            logger.log(Level.FINE, "Error appending", ex);
        }
    }

    public void appendInt32(int v) {
        try {
            setInt32Value(v, -1);
        } catch (IndexOutOfBoundsException ex) {
            logger.log(Level.FINE, "Error appending", ex);
        }
    }

    public void appendInt64(long v) {
        try {
            setInt64Value(v, -1);
        } catch (IndexOutOfBoundsException ex) {
            logger.log(Level.FINE, "Error appending", ex);
        }
    }

    public void appendFloat64(double v) {
        try {
            setFloat64Value(v, -1);
        } catch (IndexOutOfBoundsException ex) {
            logger.log(Level.FINE, "Error appending", ex);
        }
    }

    public void appendFloat32(float v) {
        try {
            setFloat32Value(v, -1);
        } catch (IndexOutOfBoundsException ex) {
            logger.log(Level.FINE, "Error appending", ex);
        }
    }

    public void appendDatetime(Datetime v) {
        try {
            setDatetimeValue(v, -1);
        } catch (IndexOutOfBoundsException ex) {
            logger.log(Level.FINE, "Error appending", ex);
        }
    }

    public void appendEnumeration(Constant v) {
        try {
            setEnumerationValue(v, -1);
        } catch (IndexOutOfBoundsException ex) {
            logger.log(Level.FINE, "Error appending", ex);
        }
    }

    /**
     * Unlike the other appends, this skips the typed setter and stores the Name object itself,
     * with no conversion to the array's datatype.
     */
    public void appendName(Name v) {
        try {
            setValueAt(v, -1);
        } catch (IndexOutOfBoundsException ex) {
            logger.log(Level.FINE, "Error appending", ex);
        }
    }

    public void appendString(String v) {
        try {
            setStringValue(v, -1);
        } catch (IndexOutOfBoundsException ex) {
            logger.log(Level.FINE, "Error appending", ex);
        }
    }

    public void appendBytes(byte[] v) {
        try {
            setBytesValue(v, -1);
        } catch (IndexOutOfBoundsException ex) {
            logger.log(Level.FINE, "Error appending", ex);
        }
    }

    /**
     * Copies through the copy constructor, so entries are shared with this array and the copy's
     * range bounds are back at -1.
     */
    public Object clone() {
        return new ArrayElement(this);
    }
    
    /**
     * Removes every value but keeps the sizing bounds in rangeStart and rangeEnd.
     */
    public void reset() {
        values.clear();
    }

    /**
     * The bounds are stored as given; they are only checked and clamped when encodeValues runs.
     * end is exclusive.
     */
    public void setRange(int start, int end) {
        rangeStart = start;
        rangeEnd   = end;
    }
    
    /**
     * Picks the range of values that is passed to the sizer. If either bound is negative, the
     * whole array is used. Otherwise the bounds are clamped and written back into rangeStart and rangeEnd, so
     * later calls reuse the clamped values. Example: with 5 values, setRange(2, 9) gives [2, 5) and setRange(7,
     * 9) gives [4, 5).
     */
    public int encodeValues(ObjectSizer sizer) {
        if (rangeStart < 0 || rangeEnd < 0)
            return sizeRange(sizer, 0, values.size());

        int numValues = values.size();
        if (rangeStart < 0) 
            rangeStart = 0;
        if (rangeStart >= numValues)
            rangeStart = numValues - 1;
        if (rangeEnd < 0)
            rangeEnd = 0;
        if (rangeEnd > numValues)
            rangeEnd = numValues;
        
        return sizeRange(sizer, rangeStart, rangeEnd);
    }

    /**
     * If getDefaultValue() is an element, one nested element is read and appended, and a null result gives -1.
     * Otherwise a single value is read by addScalarValue(Transformer). A ClassCastException is logged at FINE and gives
     * -1.
     */
    public int addValue(Transformer transformer) {
        AttributeDefinition definition = this.definition.fieldData(); 
        try {
            // For element arrays the default value is passed to the transformer as a Resettable,
            // and the element the transformer returns is appended.
            if (definition.getDefaultValue() instanceof ElementImpl) {
                ElementImpl obj = (ElementImpl) transformer
                        .transform((Resettable) definition.getDefaultValue());
                if (obj == null) {
                    return -1;
                }
                values.add(obj);
            }
            else {
                // A negative code from the scalar path is passed on unchanged, and nothing is
                // appended.
                int rc = addScalarValue(transformer);
                if (rc < 0)
                    return rc;
            }
        } catch (ClassCastException e) {
            logger.log(Level.FINE, "Failed to manipulate array element: " + 
                            this.definition.name(), e);
            return -1;
        }
        return 0;
    }
    
    /**
     * Returns the live list, not a copy. Changes made through it skip setValueAt's index check and
     * alter this array directly.
     */
    public ArrayList<Object> getValues() {
        return values;
    }

    /**
     * Arrays are equal when they hold the same number of entries and each pair at the same index
     * is equal by its own equals, so nested elements compare through their equals. The definition,
     * read-only flag and range bounds are not compared.
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (! (obj instanceof ArrayElement)) { return false; }
        ArrayElement array = (ArrayElement) obj;
        if (this.isNull() != array.isNull()) { return false; }
        if (values.size() != array.values.size()) { return false; }

        int numValues = values.size();
        for (int i = 0; i < numValues; i++) {
            Object myElem = values.get(i);
            Object otherElem = array.values.get(i);
            if (! myElem.equals(otherElem)) { return false; }
        }
        
        return true;
    }

    /**
     * Every typed getter turns a null entry into InvalidConversionException with a Null element
     * message. Any other failure, including a wrong type or an index out of range, becomes one
     * that names the datatype.
     */
    protected boolean getBoolValue(int index) {
        try {
            return ((Boolean) values.get(index)).booleanValue();
        } catch (NullPointerException e) {
            throw new InvalidConversionException("Null element");
        } 
        catch (Exception e) {
            throw new InvalidConversionException("Cannot convert "
                    + datatype() + " to Boolean");
        }
    }

    protected char getCharValue(int index) {
        try {
            // Enumeration arrays store SchemaConstant entries, so the getters for enumerable types
            // convert through the constant instead of unboxing.
            if (isEnumerationType()) { return ((SchemaConstant) values
                    .get(index)).getValueAsChar(); }
            return ((Character) values.get(index)).charValue();
        } catch (NullPointerException e) {
            throw new InvalidConversionException("Null element");
        } 
        catch (Exception e) {
            throw new InvalidConversionException("Cannot convert "
                    + datatype() + " to Char");
        }
    }

    protected int getInt32Value(int index) {
        try {
            if (isEnumerationType()) { return ((SchemaConstant) values
                    .get(index)).getValueAsInt32(); }
            return ((Integer) values.get(index)).intValue();
        } catch (NullPointerException e) {
            throw new InvalidConversionException("Null element");
        }
         catch (Exception e) {
            throw new InvalidConversionException("Cannot convert "
                    + datatype() + " to Int32");
        }
    }

    protected long getInt64Value(int index) {
        try {
            if (isEnumerationType()) { return ((SchemaConstant) values
                    .get(index)).getValueAsInt64(); }
            return ((Long) values.get(index)).longValue();
        } catch (NullPointerException e) {
            throw new InvalidConversionException("Null element");
        }
         catch (Exception e) {
            throw new InvalidConversionException("Cannot convert "
                    + datatype() + " to Int64");
        }
    }

    protected float getFloat32Value(int index) {
        try {
            if (isEnumerationType()) { return ((SchemaConstant) values
                    .get(index)).getValueAsFloat32(); }
            return ((Float) values.get(index)).floatValue();
        } catch (NullPointerException e) {
            throw new InvalidConversionException("Null element");
        }
         catch (Exception e) {
            throw new InvalidConversionException("Cannot convert "
                    + datatype() + " to Float32");
        }
    }

    protected double getFloat64Value(int index) {
        try {
            if (isEnumerationType()) { return ((SchemaConstant) values
                    .get(index)).getValueAsFloat64(); }
            return ((Double) values.get(index)).doubleValue();
        } catch (NullPointerException e) {
            throw new InvalidConversionException("Null element");
        }
         catch (Exception e) {
            throw new InvalidConversionException("Cannot convert "
                    + datatype() + " to Float64");
        }
    }

    protected String getStringValue(int index) {
        try {
            if (isEnumerationType()) { return ((SchemaConstant) values
                    .get(index)).getValueAsString(); }
            // Any non-enumeration entry converts through toString, so an Integer 42 reads as 42
            // rather than failing.
            return values.get(index).toString();
        } catch (NullPointerException e) {
            throw new InvalidConversionException("Null element");
        }
         catch (Exception e) {
            throw new InvalidConversionException("Cannot convert "
                    + datatype() + " to String");
        }
    }

    protected byte[] getBytesValue(int index) {
        try {
             // There is no enumeration branch here or in getDatetimeValue, so a constant entry
             // fails the cast and is reported as cannot convert.
             return (byte[])values.get(index);
        }
        catch (NullPointerException e) {
            throw new InvalidConversionException("Null element");
        } catch (Exception e) {
            throw new InvalidConversionException("Cannot convert "
                    + datatype() + " to ByteArray");
        }
    }

    protected Datetime getDatetimeValue(int index) {
        try {
            return (Datetime) values.get(index);
        } catch (NullPointerException e) {
            throw new InvalidConversionException("Null element");
        } catch (Exception e) {
            throw new InvalidConversionException("Cannot convert "
                    + datatype() + " to Datetime");
        }
    }

    /**
     * Delegates to getDatetimeValue, so it has the same conversion rules.
     */
    protected Datetime getDateValue(int index) {
        return getDatetimeValue(index);
    }

    protected Datetime getTimeValue(int index) {
        return getDatetimeValue(index);
    }

    protected SchemaConstant getEnumerationAt(int index) {
        try {
            // Only a wrong type is converted to InvalidConversionException. An index out of range
            // propagates from ArrayList.get, and a null entry is returned as null.
            return (SchemaConstant) values.get(index);
        } catch (ClassCastException e) {
            throw new InvalidConversionException("Cannot convert "
                    + datatype() + " to Constant");
        }
    }

    /**
     * Returns the stored object as it is: a boxed value, byte array, Datetime, SchemaConstant or
     * element.
     */
    protected Object getRawValueAt(int index) {
        return values.get(index);
    }

    protected ElementImpl getElementAt(int index) {
        // Nothing is checked here: a scalar entry throws ClassCastException, unlike in
        // getElementOrThrow.
        return (ElementImpl) values.get(index);
    }

    /**
     * The typed setters box primitives and pass every value through setValueAt, so index -1
     * appends and any other index must already exist.
     */
    protected void setBoolAt(boolean v, int index) {
        setValueAt(new Boolean(v), index);
    }

    protected void setCharAt(char v, int index) {
        setValueAt(new Character(v), index);
    }

    protected void setInt32At(int v, int index) {
        setValueAt(new Integer(v), index);
    }

    protected void setInt64At(long v, int index) {
        setValueAt(new Long(v), index);
    }

    protected void setFloat32At(float v, int index) {
        setValueAt(new Float(v), index);
    }

    protected void setFloat64At(double v, int index) {
        setValueAt(new Double(v), index);
    }

    protected void setStringAt(String v, int index) {
        setValueAt(v, index);
    }

    protected void setBytesAt(byte[] v, int index) {
        setValueAt(v, index);
    }

    protected void setDatetimeAt(Datetime v, int index) {
        setValueAt(v, index);
    }

    protected void setEnumerationAt(SchemaConstant v, int index) {
        setValueAt(v, index);
    }

    /**
     * Index -1 appends at the end. Any other index must name an existing slot, so only an append
     * can make the array grow. A negative index other than -1 passes the check and makes values.set
     * throw IndexOutOfBoundsException.
     */
    private void setValueAt(Object v, int index) {
        if (index == -1) // -1 means append at end
        {
            values.add(v);
            return;
        }
        // Replacing needs an existing slot. With 3 values, index 3 throws here rather than
        // extending the list.
        if (index >= numValues()) {
            throw new IndexOutOfBoundsException("Invalid index: " + index
                    + " numValues = " + numValues());
        }

        values.set(index, v);
    }

    /**
     * Return codes: 0 when every value in [start, end) was sized, or the sizer's first nonzero
     * result if it stops early. -2 means a datatype with no sizing loop, -3 an
     * InvalidConversionException, -4 an ArrayIndexOutOfBoundsException, and -5 a stored value of
     * the wrong class. sizeStrings can also return -11.
     */
    private int sizeRange(ObjectSizer sizer, int start, int end) {
        int rc = 0;
        try {
            // Enumerations are sized by the datatype of their constant list, so an enumeration of
            // INT32 constants goes through sizeInt32s.
            int dt = isEnumerationType() ? 
                    getSchemaType().constantList().datatype().intValue() : 
                    datatype().intValue();

            switch (dt) {
            case Schema.Datatype.Constants.BOOL:
                rc = sizeBooleans(sizer, start, end);
                break;
            case Schema.Datatype.Constants.BYTEARRAY:
                rc = sizeBytes(sizer, start, end);
                break;
            case Schema.Datatype.Constants.CHAR:
                rc = sizeChars(sizer, start, end);
                break;
            // DATE, DATETIME and TIME share one loop because all three are held as Datetime.
            case Schema.Datatype.Constants.DATE:
                rc = sizeDatetimes(sizer, start, end);
                break;
            case Schema.Datatype.Constants.DATETIME:
                rc = sizeDatetimes(sizer, start, end);
                break;
            case Schema.Datatype.Constants.TIME:
                rc = sizeDatetimes(sizer, start, end);
                break;
            case Schema.Datatype.Constants.INT32:
                rc = sizeInt32s(sizer, start, end);
                break;
            case Schema.Datatype.Constants.INT64:
                rc = sizeInt64s(sizer, start, end);
                break;
            case Schema.Datatype.Constants.FLOAT32:
                rc = sizeFloat32s(sizer, start, end);
                break;
            case Schema.Datatype.Constants.FLOAT64:
                rc = sizeFloat64s(sizer, start, end);
                break;
            case Schema.Datatype.Constants.STRING:
                rc = sizeStrings(sizer, start, end);
                break;
            case Schema.Datatype.Constants.CHOICE:
                rc = sizeChoices(sizer, start, end);
                break;
            case Schema.Datatype.Constants.SEQUENCE:
                rc = sizeSequences(sizer, start, end);
                break;
            default: {
                    logger.warning("Unsupported datatype: " + datatype());
                    rc = -2;
                }
            }
        }
        catch (InvalidConversionException ex) {
            logger.log(Level.FINE, "Error accessing array element", ex);
            rc = -3;
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            logger.log(Level.FINE, "Error accessing array element", ex);
            rc = -4;
        }
        catch (ClassCastException ex) {
            logger.log(Level.FINE, "Error accessing array element", ex);
            rc = -5;
        }
        return rc;
    }

    /**
     * Each sizing loop passes values in order and stops at the first nonzero result, which becomes
     * the return value. An empty range returns 0 without calling the sizer.
     */
    private int sizeBooleans(ObjectSizer sizer, int start, int end) {
        int rc = 0;
        
        for (int i = start; i < end; ++i) {
            rc = sizer.computeSize(((Boolean)values.get(i)));
            if (rc != 0)
                break;
        }        
        return rc;
    }

    private int sizeBytes(ObjectSizer sizer, int start, int end) {
        int rc = 0;
        
        for (int i = start; i < end; ++i) {
            rc = sizer.computeSize(((byte []) values.get(i)));
            if (rc != 0)
                break;
        }        
        return rc;
    }

    private int sizeChars(ObjectSizer sizer, int start, int end) {
        int rc = 0;
        
        if (isEnumerationType()) {
            for (int i = start; i < end; ++i) {
                // Char values are sized as their int code, for enumerations and plain chars alike;
                // for example 'A' is sized as Integer 65.
                rc = sizer.computeSize(new Integer(((SchemaConstant)values.get(i))
                                .getValueAsChar()));
                if (rc != 0)
                    break;
            }        
            return rc;
        }
        
        for (int i = start; i < end; ++i) {
            rc = sizer.computeSize(new Integer(((Character)values.get(i)).charValue()));
            if (rc != 0)
                break;
        }        
        return rc;
    }

    private int sizeDatetimes(ObjectSizer sizer, int start, int end) {
        int rc = 0;
        
        if (isEnumerationType()) {
            for (int i = start; i < end; ++i) {
                // Enumeration loops size the constant's converted value rather than the
                // SchemaConstant itself.
                rc = sizer.computeSize(
                        ((SchemaConstant)values.get(i)).getValueAsDatetime());
                if (rc != 0)
                    break;
            }
            return rc;
        }
        
        for (int i = start; i < end; ++i) {
            rc = sizer.computeSize(((Datetime)values.get(i)));
            if (rc != 0)
                break;
        }        
        return rc;
    }

    private int sizeFloat32s(ObjectSizer sizer, int start, int end) {
        int rc = 0;
        
        if (isEnumerationType()) {
            for (int i = start; i < end; ++i) {
                rc = sizer.computeSize(new Float(((SchemaConstant)values.get(i))
                                .getValueAsFloat32()));
                if (rc != 0)
                    break;
            }
            return rc;
        }
        
        for (int i = start; i < end; ++i) {
            rc = sizer.computeSize(((Float)values.get(i)));
            if (rc != 0)
                break;
        }        
        return rc;
    }

    private int sizeFloat64s(ObjectSizer sizer, int start, int end) {
        int rc = 0;
        
        if (isEnumerationType()) {
            for (int i = start; i < end; ++i) {
                rc = sizer.computeSize(new Double(((SchemaConstant)values.get(i))
                                .getValueAsFloat64()));
                if (rc != 0)
                    break;
            }
            return rc;
        }
        
        for (int i = start; i < end; ++i) {
            rc = sizer.computeSize(((Double)values.get(i)));
            if (rc != 0)
                break;
        }        
        return rc;
    }

    private int sizeInt32s(ObjectSizer sizer, int start, int end) {
        int rc = 0;
        
        if (isEnumerationType()) {
            for (int i = start; i < end; ++i) {
                rc = sizer.computeSize(new Integer(((SchemaConstant)values.get(i))
                                .getValueAsInt32()));
                if (rc != 0)
                    break;
            }
            return rc;
        }
        
        for (int i = start; i < end; ++i) {
            rc = sizer.computeSize(((Integer)values.get(i)));
            if (rc != 0)
                break;
        }        
        return rc;
    }

    private int sizeInt64s(ObjectSizer sizer, int start, int end) {
        int rc = 0;
        
        if (isEnumerationType()) {
            for (int i = start; i < end; ++i) {
                rc = sizer.computeSize(new Long(((SchemaConstant)values.get(i))
                                .getValueAsInt64()));
                if (rc != 0)
                    break;
            }
            return rc;
        }
        
        for (int i = start; i < end; ++i) {
            rc = sizer.computeSize(((Long)values.get(i)));
            if (rc != 0)
                break;
        }        
        return rc;
    }

    /**
     * For an enumeration, each value is sized as the index returned by indexOf for its constant, not as
     * a string. If a constant has no index, the method returns -11 at once, and values already
     * passed to the sizer stay passed.
     */
    private int sizeStrings(ObjectSizer sizer, int start, int end) {
        int rc = 0;
        
        if (isEnumerationType()) {
            for (int i = start; i < end; ++i) {
                int index = getSchemaType().constantList().indexOf(
                                ((SchemaConstant)values.get(i)));
                if (index < 0) {
                    logger.fine("Unknown constant: "+ ((SchemaConstant)values.get(i)));
                    return -11;
                }
                rc = sizer.computeSize(new Integer(index));
                if (rc != 0)
                    break;
            }
            return rc;
        }
        
        for (int i = start; i < end; ++i) {
            rc = sizer.computeSize(((String)values.get(i)));
            if (rc != 0)
                break;
        }        
        return rc;
    }

    private int sizeSequences(ObjectSizer sizer, int start, int end) {
        int rc = 0;
        
        for (int i = start; i < end; ++i) {
            // The casts here and in sizeChoices match createElement, which builds ChoiceElement
            // for SEQUENCE arrays and ChoiceElement2 for CHOICE arrays. A mismatch surfaces as -5
            // from sizeRange.
            rc = sizer.computeSize(((ChoiceElement)values.get(i)));
            if (rc != 0)
                break;
        }        
        return rc;
    }

    private int sizeChoices(ObjectSizer sizer, int start, int end) {
        int rc = 0;
        
        for (int i = start; i < end; ++i) {
            rc = sizer.computeSize(((ChoiceElement2)values.get(i)));
            if (rc != 0)
                break;
        }        
        return rc;
    }

    /**
     * Reads one value through the transformer, starting from the definition's default value for
     * most types, and appends it. A datatype not handled below returns -1 and appends nothing. A
     * default value of the wrong class throws ClassCastException, which addValue turns into -1.
     */
    private int addScalarValue(Transformer transformer) {

        Schema.Datatype dt = isEnumerationType() ? getSchemaType()
                .constantList().datatype() : datatype();
        Object value = null;
        int ordinal = -1;
        boolean isConstant = true;
        AttributeDefinition definition = this.definition.fieldData(); 
        
        switch (dt.intValue()) {
        case Schema.Datatype.Constants.BOOL:
            value = (Boolean) transformer.transform((Byte)definition.getDefaultValue());
            break;
        case Schema.Datatype.Constants.CHAR:
            value = (Character) transformer.transform((Character)definition.getDefaultValue());
            break;
        case Schema.Datatype.Constants.BYTEARRAY:
            value = (byte []) transformer.transform((byte [])definition.getDefaultValue());
            break;
        case Schema.Datatype.Constants.DATE:
        case Schema.Datatype.Constants.DATETIME:
        case Schema.Datatype.Constants.TIME:
            // Date and time types start from a new Datetime rather than from the definition's
            // default value.
            value = transformer.transform(new Datetime());
            break;
        case Schema.Datatype.Constants.FLOAT32:
            value = (Float) transformer.transform((Float)definition.getDefaultValue());
            break;
        case Schema.Datatype.Constants.FLOAT64:
            value = (Double) transformer.transform((Double)definition.getDefaultValue());
            break;
        case Schema.Datatype.Constants.INT32:
            value = (Integer) transformer.transform((Integer)definition.getDefaultValue());
            break;
        case Schema.Datatype.Constants.INT64:
            value = (Long) transformer.transform((Long)definition.getDefaultValue());
            break;
        case Schema.Datatype.Constants.STRING:
            // isConstant false selects the ordinal lookup below. For a plain string, the read
            // value is appended as it is.
            isConstant = false;
            if (isEnumerationType()) {
                // The ordinal read starts from 0 and later selects constantAt(ordinal) in the
                // constant list; for example, 2 picks the third constant.
                ordinal = ((Integer) transformer.transform(ArrayElement.INTEGER_ZERO)).intValue();
            } else {
                value = (String) transformer.transform("");
            }
            break;
        default:
            return -1;
        }

        // A string enumeration is read as an ordinal and resolved with constantAt. Every other
        // enumeration passes the read value to constantForRawValue. Either way the stored entry is the constant, not
        // the raw value.
        if (isEnumerationType()) {
            SchemaConstant enumValue = isConstant ? 
                    getSchemaType().constantList().constantForRawValue(value) : 
                        (SchemaConstant) getSchemaType().constantList().constantAt(ordinal);
            values.add(enumValue);
        }
        else {
            values.add(value);
        }
        
        return 0;
    }
}
