/*
 * Abstract base for schema-described elements. It holds each element's definition and a read-only
 * flag, and implements the public Element accessors and mutators by sending them to a small set of
 * protected per-type hooks. Reads check the index against numValues, then convert through the as*
 * methods, which switch on the datatype code and call get*Value hooks that throw
 * InvalidConversionException unless a subclass overrides them. Writes first reject read-only
 * elements; the set*Value converters then pick a set*At hook by datatype, and named setters
 * resolve a child through getChild or getChildByName first. readElement and writeElement drive
 * FieldVisitor and Encoder callbacks by element kind and datatype, and they report failure as -1
 * rather than throwing.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Constant;
import com.zentaro.blpapi.ConstantsList;
import com.zentaro.blpapi.Datetime;
import com.zentaro.blpapi.Element;
import com.zentaro.blpapi.InvalidConversionException;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.Schema;
import com.zentaro.blpapi.SchemaElementDefinition;
import com.zentaro.blpapi.SchemaTypeDefinition;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

abstract public class ElementImpl extends Element implements Cloneable {
    /**
     * Shared by every instance. readElement, readEnumElement and findEnumConstant log only when
     * FINER is enabled, while both failure paths in writeElement log at SEVERE with the exception
     * attached.
     */
    private static final Logger logger = LoggerFactory.getLogger(
            "blpapi.ElementImpl");

    public int refCount = 0;

    /**
     * When true, every public mutator throws UnsupportedOperationException before touching the
     * value. findElement also takes its read-only branch, which reports a missing child as
     * NotFoundException. readArrayElement can copy a true value onto the children of an array.
     */
    protected boolean readOnly;
    /**
     * Supplies the name, type definition, nullability, field id and alternate names. Almost every
     * query here dereferences it, so it must be non-null before any of them run. setDefinition can
     * replace it after construction.
     */
    protected ElementDefinition definition;

    /**
     * Stores both arguments without checking them. A null definition only shows up later, as a
     * NullPointerException from name(), datatype() or any other method that reads it.
     */
    public ElementImpl(boolean readOnly, ElementDefinition def) {
        this.readOnly = readOnly;
        this.definition = def;
    }

    //////////////////////////////////////////////////////////////////////
    // Methods from Element
    //////////////////////////////////////////////////////////////////////

    public final Name name() {
        // The primary name only; alternate names are consulted by matchesName alone.
        return definition.name();
    }

    /**
     * Tests the primary name first and then each alternate in array order, stopping at the first
     * equal one. A null alternate array means there are no alternates. findChild uses this on
     * choice elements, so the selected alternative can be addressed under any of its names.
     */
    final private boolean matchesName(Name name) {
        if (definition.name().equals(name)) {
            return true;
        }
        // Null and empty arrays both lead to false when the primary name differs; null is tested
        // explicitly so the loop never dereferences it.
        Name []alternateNames = definition.getAlternateNames();
        if (alternateNames == null) {
            return false;
        }
        for (int i = 0; i < alternateNames.length; ++i) {
            if (alternateNames[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The integer code of this datatype drives every conversion switch in this class, both for
     * reading (as*) and for writing (set*Value).
     */
    public final Schema.Datatype datatype() {
        return definition.typeDefinition().datatype();
    }

    /**
     * The definition is returned as is, typed through the public SchemaElementDefinition
     * interface.
     */
    public final SchemaElementDefinition elementDefinition() {
        return definition;
    }

    public final SchemaTypeDefinition typeDefinition() {
        return definition.typeDefinition();
    }

    /**
     * Scalar default: a null element has no values and any other has exactly one. So 0 is the only
     * index that passes the getValueAs* checks on a non-null scalar, and a null scalar rejects
     * even index 0. Array subclasses are expected to report their own count.
     */
    public int numValues() {
        return isNull() ? 0 : 1;
    }

    /**
     * No children by default. valueIsNull therefore throws NotFoundException for every index
     * unless a subclass reports children.
     */
    public int numElements() {
        return 0;
    }

    /**
     * Feeds the default numValues, so a null scalar reports zero values to every getValueAs* and
     * getElementAs* check and takes the typed-null branch in writeElement when nullable.
     */
    abstract public boolean isNull();
    abstract public void reset();
    abstract public void setToNull();

    /**
     * Reads the null state of a child, not of a value in an array.
     */
    public final boolean valueIsNull(int index) {
        // Only the upper bound is tested; a negative index goes straight to getChildAt. Example:
        // with 3 children, index 3 throws NotFoundException and index 2 returns that child's
        // isNull().
        if (index >= numElements()) {
            throw new NotFoundException("No element found at position: "
                    + index + " Num elements = " + numElements());
        }
        ElementImpl elem = getChildAt(index);
        return elem.isNull();
    }

    /**
     * Alias of valueIsNull with identical checks and result.
     */
    public final boolean isNullValue(int index) {
        return valueIsNull(index);
    }

    /**
     * Compares the value at index 0; the two-argument abstract form does the work in subclasses.
     */
    public final boolean isEqualTo(Constant datatype) {
        return isEqualTo(datatype, 0);
    }

    /**
     * Subclasses decide how the value at the index is compared with the constant.
     */
    abstract public boolean isEqualTo(Constant datatype, int index);

    /**
     * Searches with index 0; the abstract overload does the actual lookup.
     */
    public final Constant findConstant(ConstantsList constants) {
        return findConstant(constants, 0);
    }

    abstract public Constant findConstant(ConstantsList constants, int index);

    public final boolean getValueAsBool() {
        return getValueAsBool(0);
    }

    /**
     * The getValueAs*(int) accessors share this guard: only the upper bound is tested, and a
     * negative index reaches the converter and the subclass hook. Example: a null scalar has
     * numValues 0, so even index 0 throws IndexOutOfBoundsException.
     */
    public final boolean getValueAsBool(int index) {
        if (index >= numValues()) {
            throw new IndexOutOfBoundsException("Invalid index: " + index
                                                + " numValues = " + numValues());
        }
        return asBool(index);
    }

    /**
     * BOOL returns the stored value. CHAR maps y, Y, t and T to true and n, N, f and F to false.
     * Any other character leaves the switch and reaches the same conversion error as an
     * unsupported datatype, so 'x' and an INT32 element both fail here.
     */
    final public boolean asBool(int i) {
        switch (datatype().intValue()) {
        case 0: // BOOL
            return getBoolValue(i);
        case 1: // CHAR
            char ch = getCharValue(i);
            if (ch == 'y' || ch == 'Y' || ch == 't' || ch == 'T') {
                return true;
            }
            if (ch == 'n' || ch == 'N' || ch == 'f' || ch == 'F') {
                return false;
            }
        }
        throw new InvalidConversionException(
            "Cannot convert " + datatype() + " to Bool");
    }

    public final char getValueAsChar() {
        return getValueAsChar(0);
    }

    public final char getValueAsChar(int index) {
        if (index >= numValues()) {
            throw new IndexOutOfBoundsException("Invalid index: " + index
                                                + " numValues = " + numValues());
        }
        return asChar(index);
    }

    /**
     * BOOL becomes 'T' or 'F', letters that asBool and parseBool read back as the same boolean.
     * Every other datatype, numeric ones included, throws.
     */
    final public char asChar(int i) {
        switch (datatype().intValue()) {
        case 0: // BOOL
            return getBoolValue(i) ? 'T' : 'F';
        case 1: // CHAR
            return getCharValue(i);
        }
        throw new InvalidConversionException(
            "Cannot convert " + datatype() + " to Char");
    }

    public final int getValueAsInt32() {
        return getValueAsInt32(0);
    }

    public final int getValueAsInt32(int index) {
        if (index >= numValues()) {
            throw new IndexOutOfBoundsException("Invalid index: " + index
                                                + " numValues = " + numValues());
        }
        return asInt32(index);
    }

    /**
     * CHAR yields the character code, so 'A' gives 65. FLOAT32 is cast directly and truncates
     * toward zero (2.9f gives 2). INT64 is not listed, so an INT64 element always throws here even
     * when its value would fit.
     */
    final public int asInt32(int i) {
        double fVal;

        switch (datatype().intValue()) {
        case 1: // CHAR
            return getCharValue(i);
        case 7: // INT32
            return getInt32Value(i);
        case 5: // FLOAT32
            return (int)getFloat32Value(i);
        case 6: // FLOAT64
            fVal = getFloat64Value(i);
            // Both comparisons are strict, so exactly Integer.MIN_VALUE or Integer.MAX_VALUE held
            // as a double is rejected. NaN fails both comparisons and is rejected too. A value
            // such as 3e9 falls through to the exception below.
            if (fVal > Integer.MIN_VALUE && fVal < Integer.MAX_VALUE) {
                return (int)fVal;
            }
        }

        throw new InvalidConversionException(
            "Cannot convert " + datatype() + " to Int32");
    }

    public final long getValueAsInt64() {
        return getValueAsInt64(0);
    }

    public final long getValueAsInt64(int index) {
        if (index >= numValues()) {
            throw new IndexOutOfBoundsException("Invalid index: " + index
                                                + " numValues = " + numValues());
        }
        return asInt64(index);
    }

    /**
     * CHAR and INT32 widen exactly. FLOAT32 and FLOAT64 are cast, which truncates toward zero
     * (-2.7 gives -2), clamps to the long bounds and turns NaN into 0 under Java narrowing rules.
     */
    final public long asInt64(int i) {
        switch (datatype().intValue()) {
        case 1: // CHAR
            return (long)getCharValue(i);
        case 7: // INT32
            return getInt32Value(i);
        case 8: // INT64
            return getInt64Value(i);
        case 5: // FLOAT32
            return (long) getFloat32Value(i);
        case 6: // FLOAT64
            return (long) getFloat64Value(i);
        }
        throw new InvalidConversionException(
            "Cannot convert " + datatype() + " to Int64");
    }

    public final float getValueAsFloat32() {
        return getValueAsFloat32(0);
    }

    public final float getValueAsFloat32(int index) {
        if (index >= numValues()) {
            throw new IndexOutOfBoundsException("Invalid index: " + index
                                                + " numValues = " + numValues());
        }
        return asFloat32(index);
    }

    /**
     * Accepts CHAR, INT32 and FLOAT32 only; INT64 and FLOAT64 throw. Widening an INT32 to float
     * can round: 16777217 becomes 16777216.0f.
     */
    final public float asFloat32(int i) {
        switch (datatype().intValue()) {
        case 1: // CHAR
            return (float)getCharValue(i);
        case 7: // INT32
            return getInt32Value(i);
        case 5: // FLOAT32
            return getFloat32Value(i);
        }
        throw new InvalidConversionException(
            "Cannot convert " + datatype() + " to Float32");
    }

    public final double getValueAsFloat64() {
        return getValueAsFloat64(0);
    }

    public final double getValueAsFloat64(int index) {
        if (index >= numValues()) {
            throw new IndexOutOfBoundsException("Invalid index: " + index
                                                + " numValues = " + numValues());
        }
        return asFloat64(index);
    }

    /**
     * Accepts CHAR and every numeric code. An INT64 above 2^53 may lose low-order digits in the
     * conversion to double.
     */
    final public double asFloat64(int i) {
        switch (datatype().intValue()) {
        case 1: // CHAR
            return (double)getCharValue(i);
        case 7: // INT32
            return getInt32Value(i);
        case 8: // INT64
            return (double) getInt64Value(i);
        case 5: // FLOAT32
            return getFloat32Value(i);
        case 6: // FLOAT64
            return getFloat64Value(i);
        }
        throw new InvalidConversionException(
            "Cannot convert " + datatype() + " to Float64");
    }

    public final String getValueAsString() {
        return getValueAsString(0);
    }

    public final String getValueAsString(int index) {
        if (index >= numValues()) {
            throw new IndexOutOfBoundsException("Invalid index: " + index
                                                + " numValues = " + numValues());
        }
        return asString(index);
    }

    /**
     * The enumeration test comes before the datatype switch, so an enumeration element returns its
     * constant's name whatever its underlying code is. Other scalars use the standard Java
     * toString of their type, and the three temporal codes share Datetime.toString. BYTEARRAY and
     * unlisted codes throw.
     */
    final public String asString(int i) {
        if (isEnumerationType()) {
            Constant cons = getEnumerationAt(i);
            return cons.name().toString();
        }

        switch (datatype().intValue()) {
        case 0: // BOOL
            return getBoolValue(i) ? "true" : "false";
        case 1: // CHAR
            // Wraps the single char in a one-character string.
            return new String(new char [] { getCharValue(i) });
        case 7: // INT32
            return Integer.toString(getInt32Value(i));
        case 8: // INT64
            return Long.toString(getInt64Value(i));
        case 5: // FLOAT32
            return Float.toString(getFloat32Value(i));
        case 6: // FLOAT64
            return Double.toString(getFloat64Value(i));
        case 9: // STRING
            return getStringValue(i);
        case 3: // DATETIME
        case 2: // DATE
        case 10: // TIME
            return getDatetimeValue(i).toString();
        }
        throw new InvalidConversionException(
            "Cannot convert " + datatype() + " to String");
    }

    public final byte []getValueAsBytes() {
        return getValueAsBytes(0);
    }

    /**
     * No conversion layer: the bytes hook is called directly, so only subclasses that override
     * getBytesValue succeed.
     */
    public final byte []getValueAsBytes(int index) {
        if (index >= numValues()) {
            throw new IndexOutOfBoundsException("Invalid index: " + index
                                                + " numValues = " + numValues());
        }
        return getBytesValue(index);
    }

    public final Datetime getValueAsDatetime() {
        return getValueAsDatetime(0);
    }

    /**
     * The Datetime, Date and Time accessors call their hooks directly after the index guard, with
     * no datatype switch in between.
     */
    public final Datetime getValueAsDatetime(int index) {
        if (index >= numValues()) {
            throw new IndexOutOfBoundsException("Invalid index: " + index
                                                + " numValues = " + numValues());
        }
        return getDatetimeValue(index);
    }

    public final Datetime getValueAsDate() {
        return getValueAsDate(0);
    }

    public final Datetime getValueAsDate(int index) {
        if (index >= numValues()) {
            throw new IndexOutOfBoundsException("Invalid index: " + index
                                                + " numValues = " + numValues());
        }
        return getDateValue(index);
    }

    public final Datetime getValueAsTime() {
        return getValueAsTime(0);
    }

    public final Datetime getValueAsTime(int index) {
        if (index >= numValues()) {
            throw new IndexOutOfBoundsException("Invalid index: " + index
                                                + " numValues = " + numValues());
        }
        return getTimeValue(index);
    }

    public final Constant getValueAsEnumeration() {
        return getValueAsEnumeration(0);
    }

    /**
     * Unlike the other getValueAs* methods, there is no numValues guard; after the enumeration
     * test the index goes straight to getEnumerationAt.
     */
    public final Constant getValueAsEnumeration(int index) {
        if (!isEnumerationType()) {
            throw new InvalidConversionException(
                "Cannot convert " + datatype() + " to Enumeration");
        }
        return getEnumerationAt(index);
    }

    public final Name getValueAsName() {
        return getValueAsName(0);
    }

    /**
     * Same enumeration requirement as getValueAsEnumeration, but only the constant's name is
     * returned.
     */
    public final Name getValueAsName(int index) {
        if (!isEnumerationType()) {
            throw new InvalidConversionException(
                "The field is not an Enumeration Constant");
        }
        Constant cons = getEnumerationAt(index);
        return cons.name();
    }

    public final Element getValueAsElement() {
        return getValueAsElement(0);
    }

    /**
     * Only CHOICE and SEQUENCE datatypes are accepted. The index is not checked against numValues
     * here; it goes directly to getElementAt, which throws in this base class.
     */
    public final Element getValueAsElement(int index) {
        Schema.Datatype dType = datatype();
        if (dType != Schema.Datatype.CHOICE
            && dType != Schema.Datatype.SEQUENCE) {
            throw new InvalidConversionException("Cannot convert array element"
                                                 + " from: " + dType
                                                 + " to Element");
        }
        return getElementAt(index);
    }

    public Object getObject() {
        return getObjectAt(0);
    }

    /**
     * Returns whatever getRawValueAt stores at the index; the base hook throws, so only subclasses
     * with raw storage return a value.
     */
    public Object getObjectAt(int index) {
        return getRawValueAt(index);
    }

    public final boolean hasElement(String name) {
        return hasElement(name, false);
    }

    /**
     * When Name.hasName rejects the string, the result is false without any child lookup.
     */
    public final boolean hasElement(String name, boolean excludeNullElements) {
        if (Name.hasName(name)) {
            return hasElement(Name.getName(name), excludeNullElements);
        }
        return false;
    }

    public final boolean hasElement(Name name) {
        return hasElement(name, false);
    }

    /**
     * findChild returns null for a name the schema type does not know. With excludeNull true, a
     * present but null child also counts as absent: if a child exists and is null, hasElement(n)
     * is true and hasElement(n, true) is false. A failure inside getSubElementAt is not caught
     * here.
     */
    public final boolean hasElement(Name name, boolean excludeNull) {
        Element elem = findChild(name);
        return elem != null && !(excludeNull && elem.isNull());
    }

    /**
     * Delegates to getChildAt with no read-only branch or index check at this level.
     */
    public final Element getElement(int index) {
        return getChildAt(index);
    }

    public final Element getElement(Name name) {
        return (Element)findElement(name);
    }

    /**
     * Read-only elements go through findChild, and both a missing child and an
     * UnsupportedOperationException become NotFoundException. Writable elements call getChild
     * instead, so they get its behaviour; in this class that is an UnsupportedOperationException.
     */
    final private ElementImpl findElement(Name name) {
        if (readOnly) {
            try {
                ElementImpl elementImpl = findChild(name);
                if (elementImpl == null) {
                    throw new NotFoundException(name + " not found in: "
                                                + name());
                }
                return elementImpl;
            } catch (UnsupportedOperationException ex) {
                // Elements without children reject the lookup with
                // UnsupportedOperationException.
                throw new NotFoundException(name + " not found in: " + name());
            }
        }
        else {
            return getChild(name);
        }
    }

    public final Element getElement(String name) {
        return (Element)findElementByName(name);
    }

    /**
     * An unrecognised string throws NotFoundException at once instead of returning null, so
     * callers never get a null child from this path.
     */
    final private ElementImpl findElementByName(String name) {
        if (Name.hasName(name)) {
            return findElement(Name.getName(name));
        }
        throw new NotFoundException(name + " not found in: " + name());
    }

    /**
     * The getElementAs* pairs share one pattern: resolve the child, require at least one value,
     * then convert index 0 with the same as* method that getValueAs* uses. A null child reports
     * zero values and so throws NotFoundException rather than returning a default.
     */
    public final boolean getElementAsBool(Name name) {
        ElementImpl elem = (ElementImpl)findElement(name);
        if (elem.numValues() > 0) {
            return elem.asBool(0);
        }
        throw new NotFoundException(name + " has no value in "
                                    + typeDefinition().name());
    }

    /**
     * Same steps as the Name overload, but resolution goes through findElementByName, so an
     * unknown string fails before any child lookup.
     */
    public final boolean getElementAsBool(String name) {
        ElementImpl elem = findElementByName(name);
        if (elem.numValues() > 0) {
            return elem.asBool(0);
        }
        throw new NotFoundException("Name: " + name + " has no value in "
                                    + typeDefinition().name());
    }

    /**
     * The child must satisfy asChar, so only BOOL and CHAR children succeed.
     */
    public final char getElementAsChar(Name name) {
        ElementImpl elem = (ElementImpl)findElement(name);
        if (elem.numValues() > 0) {
            return elem.asChar(0);
        }
        throw new NotFoundException(name + " has no value in "
                                    + typeDefinition().name());
    }

    /**
     * Resolves by string; a BOOL child yields 'T' or 'F'.
     */
    public final char getElementAsChar(String name) {
        ElementImpl elem = findElementByName(name);
        if (elem.numValues() > 0) {
            return elem.asChar(0);
        }
        throw new NotFoundException("Name: " + name + " has no value in "
                                    + typeDefinition().name());
    }

    /**
     * The child must satisfy asInt32: a FLOAT64 child holding 2.9 yields 2, while one holding 3e9
     * throws InvalidConversionException after the value check passes.
     */
    public final int getElementAsInt32(Name name) {
        ElementImpl elem = (ElementImpl)findElement(name);
        if (elem.numValues() > 0) {
            return elem.asInt32(0);
        }
        throw new NotFoundException(name + " not available in "
                                    + typeDefinition().name());
    }

    /**
     * String form of the Int32 lookup with the same conversion limits.
     */
    public final int getElementAsInt32(String name) {
        ElementImpl elem = findElementByName(name);
        if (elem.numValues() > 0) {
            return elem.asInt32(0);
        }
        throw new NotFoundException("Name: " + name + " has no value in "
                                    + typeDefinition().name());
    }

    /**
     * Follows asInt64, so fractional children are truncated toward zero.
     */
    public final long getElementAsInt64(Name name) {
        ElementImpl elem = (ElementImpl)findElement(name);
        if (elem.numValues() > 0) {
            return elem.asInt64(0);
        }
        throw new NotFoundException(name + " has no value in "
                                    + typeDefinition().name());
    }

    /**
     * String form of the Int64 lookup.
     */
    public final long getElementAsInt64(String name) {
        ElementImpl elem = findElementByName(name);
        if (elem.numValues() > 0) {
            return elem.asInt64(0);
        }
        throw new NotFoundException("Name: " + name + " has no value in "
                                    + typeDefinition().name());
    }

    /**
     * Follows asFloat64, which accepts CHAR and every numeric code.
     */
    public final double getElementAsFloat64(Name name) {
        ElementImpl elem = (ElementImpl)findElement(name);
        if (elem.numValues() > 0) {
            return elem.asFloat64(0);
        }
        throw new NotFoundException(name + " has no value in "
                                    + typeDefinition().name());
    }

    /**
     * String form of the Float64 lookup.
     */
    public final double getElementAsFloat64(String name) {
        ElementImpl elem = findElementByName(name);
        if (elem.numValues() > 0) {
            return elem.asFloat64(0);
        }
        throw new NotFoundException("Name: " + name + " has no value in "
                                    + typeDefinition().name());
    }

    /**
     * Follows asFloat32, so INT64 and FLOAT64 children throw.
     */
    public final float getElementAsFloat32(Name name) {
        ElementImpl elem = (ElementImpl)findElement(name);
        if (elem.numValues() > 0) {
            return elem.asFloat32(0);
        }
        throw new NotFoundException(name + " has no value in "
                                    + typeDefinition().name());
    }

    /**
     * String form of the Float32 lookup.
     */
    public final float getElementAsFloat32(String name) {
        ElementImpl elem = findElementByName(name);
        if (elem.numValues() > 0) {
            return elem.asFloat32(0);
        }
        throw new NotFoundException("Name: " + name + " has no value in "
                                    + typeDefinition().name());
    }

    /**
     * Follows asString, so an enumeration child returns its constant's name rather than its raw
     * value.
     */
    public final String getElementAsString(Name name) {
        ElementImpl elem = (ElementImpl)findElement(name);
        if (elem.numValues() > 0) {
            return elem.asString(0);
        }
        throw new NotFoundException(name + " has no value in "
                                    + typeDefinition().name());
    }

    /**
     * String form of the text lookup.
     */
    public final String getElementAsString(String name) {
        ElementImpl elem = findElementByName(name);
        if (elem.numValues() > 0) {
            return elem.asString(0);
        }
        throw new NotFoundException("Name: " + name + " has no value in "
                                    + typeDefinition().name());
    }

    /**
     * Reads the child's bytes hook directly with no conversion.
     */
    public final byte []getElementAsBytes(Name name) {
        ElementImpl elem = (ElementImpl)findElement(name);
        if (elem.numValues() > 0) {
            return elem.getBytesValue(0);
        }
        throw new NotFoundException(name + " has no value in "
                                    + typeDefinition().name());
    }

    /**
     * String form of the bytes lookup.
     */
    public final byte []getElementAsBytes(String name) {
        ElementImpl elem = findElementByName(name);
        if (elem.numValues() > 0) {
            return elem.getBytesValue(0);
        }
        throw new NotFoundException("Name: " + name + " has no value in "
                                    + typeDefinition().name());
    }

    /**
     * Reads the child's Datetime hook directly; no datatype switch is involved.
     */
    public final Datetime getElementAsDatetime(Name name) {
        ElementImpl elem = (ElementImpl)findElement(name);
        if (elem.numValues() > 0) {
            return elem.getDatetimeValue(0);
        }
        throw new NotFoundException(name + " has no value in "
                                    + typeDefinition().name());
    }

    /**
     * String form of the Datetime lookup.
     */
    public final Datetime getElementAsDatetime(String name) {
        ElementImpl elem = findElementByName(name);
        if (elem.numValues() > 0) {
            return elem.getDatetimeValue(0);
        }
        throw new NotFoundException("Name: " + name + " has no value in "
                                    + typeDefinition().name());
    }

    /**
     * Uses the child's date hook.
     */
    public final Datetime getElementAsDate(Name name) {
        ElementImpl elem = (ElementImpl)findElement(name);
        if (elem.numValues() > 0) {
            return elem.getDateValue(0);
        }
        throw new NotFoundException(name + " has no value in "
                                    + typeDefinition().name());
    }

    /**
     * String form of the date lookup.
     */
    public final Datetime getElementAsDate(String name) {
        ElementImpl elem = findElementByName(name);
        if (elem.numValues() > 0) {
            return elem.getDateValue(0);
        }
        throw new NotFoundException("Name: " + name + " has no value in "
                                    + typeDefinition().name());
    }

    /**
     * Uses the child's time hook.
     */
    public final Datetime getElementAsTime(Name name) {
        ElementImpl elem = (ElementImpl)findElement(name);
        if (elem.numValues() > 0) {
            return elem.getTimeValue(0);
        }
        throw new NotFoundException(name + " has no value in "
                                    + typeDefinition().name());
    }

    /**
     * String form of the time lookup.
     */
    public final Datetime getElementAsTime(String name) {
        ElementImpl elem = findElementByName(name);
        if (elem.numValues() > 0) {
            return elem.getTimeValue(0);
        }
        throw new NotFoundException("Name: " + name + " has no value in "
                                    + typeDefinition().name());
    }

    /**
     * Goes through getValueAsName on the child, so a non-enumeration child throws
     * InvalidConversionException even after the value-count check passes.
     */
    public final Name getElementAsName(Name name) {
        ElementImpl elem = (ElementImpl)findElement((Name)name);
        if (elem.numValues() > 0) {
            return elem.getValueAsName(0);
        }
        throw new NotFoundException("Name: " + name + " has no value in "
                                    + typeDefinition().name());
    }

    /**
     * String form; the child must also be an enumeration.
     */
    public final Name getElementAsName(String name) {
        ElementImpl elem = findElementByName(name);
        if (elem.numValues() > 0) {
            return elem.getValueAsName(0);
        }
        throw new NotFoundException("Name: " + name + " has no value in "
                                    + typeDefinition().name());
    }

    /**
     * getChoiceElement throws UnsupportedOperationException unless a choice subclass overrides it.
     */
    public final Element getChoice() {
        return (Element)getChoiceElement();
    }

    /**
     * Wraps the stream in a UTF-8 writer. The stream is not closed here, so the caller keeps
     * ownership of it.
     */
    public final void print(OutputStream stream) throws IOException{
        OutputStreamWriter writer;
        writer = new OutputStreamWriter(stream, "UTF-8");
        print(writer);
    }

    /**
     * Prints through an IndentingWriter and then flushes it. An IOException from printTo
     * propagates to the caller.
     */
    public final void print(Writer writer) throws IOException {
        IndentingWriter indenter = new IndentingWriter(writer, 4);
        printTo(indenter);
        indenter.flush();
    }

    /**
     * Uses the same printTo path, writing into a StringWriter. An IOException yields an empty
     * string instead of propagating, so toString never throws it.
     */
    public String toString() {
        try {
            StringWriter writer = new StringWriter();
            printTo(new IndentingWriter(writer, 4));
            return writer.toString();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The single rendering hook shared by both print overloads and toString.
     */
    abstract protected void printTo(IndentingWriter writer) throws IOException;

    abstract public Object clone();

    abstract public boolean equals(Object obj);

    /**
     * A read-only element throws with no message, unlike the appendValue overloads. A writable one
     * delegates to appendNewElement, which throws unless an array subclass overrides it.
     */
    final public Element appendElement() {
        if (readOnly) {
            throw new UnsupportedOperationException();
        }
        return (Element)appendNewElement();
    }

    /**
     * Every appendValue overload checks readOnly first and then calls the matching append* hook.
     * In this base class each hook throws UnsupportedOperationException because the element is not
     * an array.
     */
    public final void appendValue(boolean value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        appendBool(value);
    }
    public final void appendValue(char value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        appendChar(value);
    }
    public final void appendValue(int value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        appendInt32(value);
    }
    public final void appendValue(long value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        appendInt64(value);
    }
    public final void appendValue(double value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        appendFloat64(value);
    }
    public final void appendValue(float value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        appendFloat32(value);
    }
    /**
     * The Datetime, Constant, Name and String overloads also reject null with
     * InvalidConversionException after the read-only check and before reaching the hook.
     */
    public final void appendValue(Datetime value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        if (null == value) {
            throw new InvalidConversionException("Null value not allowed");
        }
        appendDatetime(value);
    }
    public final void appendValue(Constant value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        if (null == value) {
            throw new InvalidConversionException("Null value not allowed");
        }
        appendEnumeration(value);
    }
    /**
     * The Name goes to appendName; how it is stored is up to the array subclass.
     */
    public final void appendValue(Name value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        if (null == value) {
            throw new InvalidConversionException("Null value not allowed");
        }
        appendName(value);
    }
    public final void appendValue(String value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        if (null == value) {
            throw new InvalidConversionException("Null value not allowed");
        }
        appendString(value);
    }
    public final void appendValue(byte [] value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        appendBytes(value);
    }

    /**
     * Each setElement overload checks readOnly on this parent, then passes the child name and
     * value to a set*Element or set*ElementByName method. That method locates the child and
     * converts the value into it.
     */
    public final void setElement(Name name, boolean value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setBoolElement(name, value);
    }

    public final void setElement(String name, boolean value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setBoolElementByName(name, value);
    }

    public final void setElement(Name name, char value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setCharElement(name, value);
    }

    public final void setElement(String name, char value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setCharElementByName(name, value);
    }

    public final void setElement(Name name, int value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setInt32Element(name, value);
    }

    public final void setElement(String name, int value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setInt32ElementByName(name, value);
    }

    public final void setElement(Name name, long value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setInt64Element(name, value);
    }

    public final void setElement(String name, long value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setInt64ElementByName(name, value);
    }

    public final void setElement(Name name, double value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setFloat64Element(name, value);
    }

    public final void setElement(String name, double value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setFloat64ElementByName(name, value);
    }

    public final void setElement(Name name, float value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setFloat32Element(name, value);
    }

    public final void setElement(String name, float value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setFloat32ElementByName(name, value);
    }

    public final void setElement(Name name, Datetime value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setDatetimeElement(name, value);
    }

    public final void setElement(String name, Datetime value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setDatetimeElementByName(name, value);
    }

    /**
     * A Constant reaches setEnumerationValue on the child, so it can also fill a non-enumeration
     * child from the constant's own value.
     */
    public final void setElement(Name name, Constant value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setEnumerationElement(name, value);
    }

    public final void setElement(String name, Constant value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setEnumerationElementByName(name, value);
    }

    /**
     * The Name value picks an enumeration constant by name on the child.
     */
    public final void setElement(Name name, Name value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setNameElement(name, value);
    }

    public final void setElement(String name, Name value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setNameElementByName(name, value);
    }

    public final void setElement(Name name, String value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setStringElement(name, value);
    }

    public final void setElement(String name, String value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setStringElementByName(name, value);
    }

    public final void setElement(Name name, byte[] value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setBytesElement(name, value);
    }

    public final void setElement(String name, byte[] value) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setBytesElementByName(name, value);
    }

    /**
     * After the read-only check, selectChoice does the selection; it throws
     * UnsupportedOperationException unless a choice subclass overrides it.
     */
    public final Element setChoice(Name name) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        return selectChoice(name);
    }

    /**
     * String form; selectChoiceByName has the same base behaviour.
     */
    public final Element setChoice(String name) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        return selectChoiceByName(name);
    }

    /**
     * The single-argument setValue overloads target index 0. The two-argument forms check readOnly
     * and then use the set*Value converters.
     */
    public final void setValue(boolean value) {
        setValue(value, 0);
    }

    public final void setValue(boolean value, int index) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setBoolValue(value, index);
    }

    public final void setValue(char value) {
        setValue(value, 0);
    }

    public final void setValue(char value, int index) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setCharValue(value, index);
    }

    public final void setValue(int value) {
        setValue(value, 0);
    }

    public final void setValue(int value, int index) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setInt32Value(value, index);
    }

    public final void setValue(long value) {
        setValue(value, 0);
    }

    public final void setValue(long value, int index) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setInt64Value(value, index);
    }

    public final void setValue(float value) {
        setValue(value, 0);
    }

    public final void setValue(float value, int index) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setFloat32Value(value, index);
    }

    public final void setValue(double value) {
        setValue(value, 0);
    }

    public final void setValue(double value, int index) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setFloat64Value(value, index);
    }

    public final void setValue(String value) {
        setValue(value, 0);
    }

    public final void setValue(String value, int index) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setStringValue(value, index);
    }

    public final void setValue(byte [] value) {
        setValue(value, 0);
    }

    public final void setValue(byte [] value, int index) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setBytesValue(value, index);
    }

    public final void setValue(Datetime value) {
        setValue(value, 0);
    }

    public final void setValue(Datetime value, int index) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setDatetimeValue(value, index);
    }

    public final void setValue(Constant value) {
        setValue(value, 0);
    }

    /**
     * The constant is written through setEnumerationValue, which either stores it as an
     * enumeration member or converts its raw value.
     */
    public final void setValue(Constant value, int index) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setEnumerationValue(value, index);
    }

    public final void setValue(Name value) {
        setValue(value, 0);
    }

    /**
     * A Name value is taken as the name of an enumeration constant, so this succeeds only on
     * enumeration elements.
     */
    public final void setValue(Name value, int index) {
        if (readOnly) {
            throw new UnsupportedOperationException("Read only element");
        }
        setEnumerationValueByName(value, index);
    }

    /**
     * All base append hooks throw. Array subclasses override the ones their datatype supports.
     */
    public ElementImpl appendNewElement() {
        throw new UnsupportedOperationException(
            "Cannot append on a non array type");
    }

    public void appendBool(boolean value) {
        throw new UnsupportedOperationException(
            "Cannot append on a non array type");
    }

    public void appendChar(char value) {
        throw new UnsupportedOperationException(
            "Cannot append on a non array type");
    }

    public void appendInt32(int value) {
        throw new UnsupportedOperationException(
            "Cannot append on a non array type");
    }

    public void appendInt64(long value) {
        throw new UnsupportedOperationException(
            "Cannot append on a non array type");
    }

    public void appendFloat64(double value) {
        throw new UnsupportedOperationException(
            "Cannot append on a non array type");
    }

    public void appendFloat32(float value) {
        throw new UnsupportedOperationException(
            "Cannot append on a non array type");
    }

    public void appendDatetime(Datetime value) {
        throw new UnsupportedOperationException(
            "Cannot append on a non array type");
    }

    public void appendEnumeration(Constant value) {
        throw new UnsupportedOperationException(
            "Cannot append on a non array type");
    }

    public void appendName(Name value) {
        throw new UnsupportedOperationException(
            "Cannot append on a non array type");
    }

    public void appendString(String value) {
        throw new UnsupportedOperationException(
            "Cannot append on a non array type");
    }

    public void appendBytes(byte [] value) {
        throw new UnsupportedOperationException(
            "Cannot append on a non array type");
    }

    /**
     * Named setters resolve the child with getChild, or getChildByName for strings, and then write
     * index 0 through a set*On helper. Both lookups throw UnsupportedOperationException in this
     * class, so these work only in subclasses with children.
     */
    public void setBoolElement(Name name, boolean value)
            throws NotFoundException, InvalidConversionException {
        setBoolOn(getChild(name), value);
    }

    public void setBoolElementByName(String name, boolean value)
            throws NotFoundException, InvalidConversionException {
        setBoolOn(getChildByName(name), value);
    }

    /**
     * A CHAR child can receive this, and numeric children receive the character code through
     * setCharValue.
     */
    public void setCharElement(Name name, char value)
            throws NotFoundException, InvalidConversionException {
        setCharOn(getChild(name), value);
    }

    public void setCharElementByName(String name, char value)
            throws NotFoundException, InvalidConversionException {
        setCharOn(getChildByName(name), value);
    }

    /**
     * The child's datatype decides whether the int is widened, formatted as text or rejected.
     */
    public void setInt32Element(Name name, int value)
            throws NotFoundException, InvalidConversionException {
        setInt32On(getChild(name), value);
    }

    public void setInt32ElementByName(String name, int value)
            throws NotFoundException, InvalidConversionException {
        setInt32On(getChildByName(name), value);
    }

    /**
     * Only INT64, FLOAT64 and STRING children accept a long.
     */
    public void setInt64Element(Name name, long value)
            throws NotFoundException, InvalidConversionException {
        setInt64On(getChild(name), value);
    }

    public void setInt64ElementByName(String name, long value)
            throws NotFoundException, InvalidConversionException {
        setInt64On(getChildByName(name), value);
    }

    /**
     * Only FLOAT64 and STRING children accept a double.
     */
    public void setFloat64Element(Name name, double value)
            throws NotFoundException, InvalidConversionException {
        setFloat64On(getChild(name), value);
    }

    public void setFloat64ElementByName(String name, double value)
            throws NotFoundException, InvalidConversionException {
        setFloat64On(getChildByName(name), value);
    }

    /**
     * FLOAT32, FLOAT64 and STRING children accept a float.
     */
    public void setFloat32Element(Name name, float value)
            throws NotFoundException, InvalidConversionException {
        setFloat32On(getChild(name), value);
    }

    public void setFloat32ElementByName(String name, float value)
            throws NotFoundException, InvalidConversionException {
        setFloat32On(getChildByName(name), value);
    }

    /**
     * Temporal and STRING children accept a Datetime.
     */
    public void setDatetimeElement(Name name, Datetime value)
            throws NotFoundException, InvalidConversionException {
        setDatetimeOn(getChild(name), value);
    }

    public void setDatetimeElementByName(String name, Datetime value)
            throws NotFoundException, InvalidConversionException {
        setDatetimeOn(getChildByName(name), value);
    }

    /**
     * Routed through setConstantOn, which calls setEnumerationValue on the child.
     */
    public void setEnumerationElement(Name name, Constant value)
            throws NotFoundException, InvalidConversionException {
        setConstantOn(getChild(name), value);
    }

    public void setEnumerationElementByName(String name, Constant value)
            throws NotFoundException, InvalidConversionException {
        setConstantOn(getChildByName(name), value);
    }

    /**
     * Uses setNameOn, so the child must be an enumeration containing a constant of that name.
     */
    public void setNameElement(Name name, Name value)
            throws NotFoundException, InvalidConversionException {
        setNameOn(getChild(name), value);
    }

    public void setNameElementByName(String name, Name value)
            throws NotFoundException, InvalidConversionException {
        setNameOn(getChildByName(name), value);
    }

    /**
     * The text is parsed according to the child's datatype by setStringValue.
     */
    public void setStringElement(Name name, String value)
            throws NotFoundException, InvalidConversionException {
        setStringOn(getChild(name), value);
    }

    public void setStringElementByName(String name, String value)
            throws NotFoundException, InvalidConversionException {
        setStringOn(getChildByName(name), value);
    }

    /**
     * STRING children decode the bytes as UTF-8; BYTEARRAY children store them.
     */
    public void setBytesElement(Name name, byte [] value)
            throws NotFoundException, InvalidConversionException {
        setBytesOn(getChild(name), value);
    }

    public void setBytesElementByName(String name, byte [] value)
            throws NotFoundException, InvalidConversionException {
        setBytesOn(getChildByName(name), value);
    }

    /**
     * BOOL stores the value directly and STRING stores "true" or "false". Every other target, CHAR
     * and numeric codes included, throws.
     */
    final public void setBoolValue(boolean val, int i)
            throws IndexOutOfBoundsException, InvalidConversionException {
        switch (datatype().intValue()) {
        case 0: // BOOL
            setBoolAt(val, i);
            return ;
        case 9: // STRING
            setStringAt(Boolean.toString(val), i);
            return ;
        }
        throw new InvalidConversionException("Cannot convert Bool to " + datatype());
    }

    /**
     * The widest of the setters. BOOL targets go through parseBool, so 'y' stores true and 'x'
     * throws. STRING stores a one-character string, and numeric targets receive the character
     * code, so 'A' stores 65.
     */
    final public void setCharValue(char val, int i)
            throws IndexOutOfBoundsException, InvalidConversionException {
        switch (datatype().intValue()) {
        case 0: // BOOL
            setBoolAt(parseBool(val), i);
            return ;
        case 1: // CHAR
            setCharAt(val, i);
            return ;
        case 9: // STRING
            setStringAt(Character.toString(val), i);
            return ;
        case 7: // INT32
            setInt32At((int)val, i);
            return ;
        case 8: // INT64
            setInt64At((long)val, i);
            return ;
        case 5: // FLOAT32
            setFloat32At((float)val, i);
            return ;
        case 6: // FLOAT64
            setFloat64At((double)val, i);
            return ;
        }
        throw new InvalidConversionException("Cannot convert Char to " + datatype());
    }

    /**
     * Widens to INT64, FLOAT32 or FLOAT64, or formats as decimal text; BOOL and CHAR targets
     * throw. A FLOAT32 target may round values above 2^24.
     */
    final public void setInt32Value(int val, int i)
            throws IndexOutOfBoundsException, InvalidConversionException {
        switch (datatype().intValue()) {
        case 7: // INT32
            setInt32At(val, i);
            return ;
        case 8: // INT64
            setInt64At((long)val, i);
            return ;
        case 5: // FLOAT32
            setFloat32At((float)val, i);
            return ;
        case 6: // FLOAT64
            setFloat64At((double)val, i);
            return ;
        case 9: // STRING
            setStringAt(Integer.toString(val), i);
            return ;
        }
        throw new InvalidConversionException("Cannot convert Int32 to " + datatype());
    }

    /**
     * INT32 and FLOAT32 are not targets, so a long is never narrowed here. A FLOAT64 target may
     * round values beyond 2^53.
     */
    final public void setInt64Value(long val, int i) throws IndexOutOfBoundsException,
                                                      InvalidConversionException {
        switch (datatype().intValue()) {
        case 8: // INT64
            setInt64At(val, i);
            return ;
        case 6: // FLOAT64
            setFloat64At((double)val, i);
            return ;
        case 9: // STRING
            setStringAt(Long.toString(val), i);
            return ;
        }
        throw new InvalidConversionException("Cannot convert Int64 to " + datatype());
    }

    /**
     * Widening FLOAT32 to FLOAT64 is exact. A STRING target uses Float.toString, so 0.1f becomes
     * "0.1".
     */
    final public void setFloat32Value(float val, int i)
            throws IndexOutOfBoundsException, InvalidConversionException {
        switch (datatype().intValue()) {
        case 5: // FLOAT32
            setFloat32At(val, i);
            return ;
        case 6: // FLOAT64
            setFloat64At((double)val, i);
            return ;
        case 9: // STRING
            setStringAt(Float.toString(val), i);
            return ;
        }
        throw new InvalidConversionException("Cannot convert Float32 to " + datatype());
    }

    /**
     * Only FLOAT64 and STRING targets accept a double; narrower numeric targets throw.
     */
    final public void setFloat64Value(double val, int i)
            throws IndexOutOfBoundsException, InvalidConversionException {
        switch (datatype().intValue()) {
        case 6: // FLOAT64
            setFloat64At(val, i);
            return ;
        case 9: // STRING
            setStringAt(Double.toString(val), i);
            return ;
        }
        throw new InvalidConversionException("Cannot convert Float64 to " + datatype());
    }

    /**
     * Enumeration elements are handled before the datatype switch: the text must name a constant
     * in the type's constant list, and a miss becomes InvalidConversionException. Every other type
     * parses the text according to its datatype code.
     */
    final public void setStringValue(String val, int i)
            throws IndexOutOfBoundsException, InvalidConversionException {
        if (isEnumerationType()) {
            SchemaConstant cons;
            try {
                cons = (SchemaConstant)getSchemaType().constantList().
                                                        getConstant(val);
                setEnumerationAt(cons, i);
                return;
            } catch (NotFoundException ex) {
                throw new InvalidConversionException(
                    "Cannot convert String "
                     + " to Enumeration");
            }
        }
        switch (datatype().intValue()) {
        case 0: // BOOL
            // Accepts true, yes and y, or false, no and n, in any case. Anything else, such as
            // "1", throws.
            if (val.equalsIgnoreCase("true") || val.equalsIgnoreCase("yes")
                    || val.equalsIgnoreCase("y")) {
                setBoolAt(true, i);
                return;
            }
            if (val.equalsIgnoreCase("false") || val.equalsIgnoreCase("no")
                    || val.equalsIgnoreCase("n")) {
                setBoolAt(false, i);
                return;
            }
            throw new InvalidConversionException("Fail convreting to BOOL: " + val);
        case 1: // CHAR
            // Example: "7" stores the character '7', not the number 7. An empty string also takes
            // the path below, where Integer.parseInt throws NumberFormatException.
            if (val.length() == 1) {
                setCharAt(val.charAt(0), i);
                return ;
            }
            // any other length is taken as a numeric value
            setInt32At(Integer.parseInt(val), i);
            return ;
        case 9: // STRING
            setStringAt(val, i);
            return ;
        case 7: // INT32
            // Parse failures surface as NumberFormatException rather than
            // InvalidConversionException, and the same holds for the INT64, FLOAT32 and FLOAT64
            // cases.
            setInt32At(Integer.parseInt(val), i);
            return ;
        case 8: // INT64
            setInt64At(Long.parseLong(val), i);
            return ;
        case 5: // FLOAT32
            setFloat32At(Float.parseFloat(val), i);
            return ;
        case 6: // FLOAT64
            setFloat64At(Double.parseDouble(val), i);
            return ;
        case 3: // DATETIME
            // Each temporal case parses into a fresh Datetime with the parser for that datatype,
            // so DATE text goes to parseDate and TIME text to parseTime, and then stores the
            // result.
            Datetime dt = new Datetime();
            DatetimeParser.parseDatetime(val, dt);
            setDatetimeAt(dt, i);
            return ;
        case 10: // TIME
            dt = new Datetime();
            DatetimeParser.parseTime(val, dt);
            setDatetimeAt(dt, i);
            return ;
        case 2: // DATE
            dt = new Datetime();
            DatetimeParser.parseDate(val, dt);
            setDatetimeAt(dt, i);
            return ;
        }
        throw new InvalidConversionException("Cannot convert String to " + datatype());
    }

    /**
     * STRING targets decode the bytes as UTF-8, and an UnsupportedEncodingException is wrapped as
     * a conversion error. BYTEARRAY targets store the array through setBytesAt.
     */
    final public void setBytesValue(byte[] val, int i)
            throws IndexOutOfBoundsException, InvalidConversionException {
        switch (datatype().intValue()) {
        case 9: // STRING
            try {
                setStringAt(new String(val, "UTF-8"), i);
                return ;
            } catch (UnsupportedEncodingException ex) {
                throw new InvalidConversionException(ex);
            }
        case 256: // BYTEARRAY
            setBytesAt(val, i);
            return ;
        }
        throw new InvalidConversionException(
            "Cannot convert ByteArray to " + datatype());
    }

    /**
     * Any of the three temporal codes stores the Datetime unchanged. STRING stores its toString
     * text, which is the same form asString produces.
     */
    final public void setDatetimeValue(Datetime val, int i)
            throws IndexOutOfBoundsException, InvalidConversionException {
        switch (datatype().intValue()) {
        case 3: // DATETIME
        case 2: // DATE
        case 10: // TIME
            setDatetimeAt(val, i);
            return ;
        case 9: // STRING
            setStringAt(val.toString(), i);
            return ;
        }
        throw new InvalidConversionException("Cannot convert Datetime to " + datatype());
    }

    /**
     * Enumeration elements require the constant to be in this type's constant list. For other
     * elements, the constant's own datatype picks which set*Value converter receives its value, so
     * an INT32 constant written to a FLOAT64 element passes through setInt32Value and is widened.
     */
    final public void setEnumerationValue(Constant cons, int i)
            throws IndexOutOfBoundsException, InvalidConversionException {
        try {
            // The cast comes before the enumeration check, so a Constant that is not a
            // SchemaConstant is reported as "Invalid constant class", even for a non-enum
            // target.
            SchemaConstant con = (SchemaConstant)cons;
            if (isEnumerationType()) {
                // check the cons is part of enumeration of this element
                if (false == getSchemaType().constantList().contains(con)) {
                    throw new InvalidConversionException("Invalid enum constant");
                }
                setEnumerationAt(con, i);
                return;
            }

            // The switch reads the constant's datatype, not this element's; BOOL and BYTEARRAY
            // constants reach the default case.
            switch (con.datatype().intValue()) {
            case 1: // CHAR
                setCharValue(con.getValueAsChar(), i);
                break;
            case 7: // INT32
                setInt32Value(con.getValueAsInt32(), i);
                break;
            case 8: // INT64
                setInt64Value(con.getValueAsInt64(), i);
                break;
            case 5: // FLOAT32
                setFloat32Value(con.getValueAsFloat32(), i);
                break;
            case 6: // FLOAT64
                setFloat64Value(con.getValueAsFloat64(), i);
                break;
            case 3: // DATETIME
                setDatetimeValue(con.getValueAsDatetime(), i);
                break;
            case 2: // DATE
                setDatetimeValue(con.getValueAsDate(), i);
                break;
            case 10: // TIME
                setDatetimeValue(con.getValueAsTime(), i);
                break;
            case 9: // STRING
                setStringValue(con.getValueAsString(), i);
                break;
            default:
                throw new InvalidConversionException("Invalid constant type");
            }
            return ;
        } catch (ClassCastException ex) {
            throw new InvalidConversionException("Invalid constant class");
        }
    }

    /**
     * Non-enumeration elements throw before any lookup, and a name missing from the constant list
     * becomes InvalidConversionException.
     */
    final public void setEnumerationValueByName(Name nameStr, int i)
            throws IndexOutOfBoundsException,
            InvalidConversionException {
        // The outer catch turns a ClassCastException from the SchemaConstant cast into a
        // conversion error.
        try {
            if (!isEnumerationType()) {
                throw new InvalidConversionException("Invalid value");
            }

            try {
                Constant cons
                    = getSchemaType().constantList().getConstant(nameStr);
                setEnumerationAt((SchemaConstant)cons, i);
            } catch (NotFoundException ex) {
                throw new InvalidConversionException("Invalid enum constant");
            }
        } catch (ClassCastException ex) {
            throw new InvalidConversionException("Invalid constant class");
        }
    }

    /**
     * Read hooks: each throws InvalidConversionException naming the datatype. A subclass overrides
     * only those its storage supports, and the as* converters surface the rest as conversion
     * errors.
     */
    protected boolean getBoolValue(int i) {
        throw new InvalidConversionException(
            "Cannot convert " + datatype() + " to Bool");
    }

    protected char getCharValue(int i) {
        throw new InvalidConversionException(
            "Cannot convert " + datatype() + " to Char");
    }

    protected int getInt32Value(int i) {
        throw new InvalidConversionException(
            "Cannot convert " + datatype() + " to Int32");
    }

    protected long getInt64Value(int i) {
        throw new InvalidConversionException(
            "Cannot convert " + datatype() + " to Int64");
    }

    protected float getFloat32Value(int i) {
        throw new InvalidConversionException(
            "Cannot convert " + datatype() + " to Float32");
    }

    protected double getFloat64Value(int i)
            throws IndexOutOfBoundsException, InvalidConversionException {
        throw new InvalidConversionException(
             "Cannot convert " + datatype()
                                             + " to Float64");
    }

    protected String getStringValue(int i)
        throws IndexOutOfBoundsException, InvalidConversionException {
        throw new InvalidConversionException(
             "Cannot convert " + datatype() + " to String");
    }

    protected byte [] getBytesValue(int i)
            throws IndexOutOfBoundsException, InvalidConversionException {
        throw new InvalidConversionException(
             "Cannot convert " + datatype()
                                             + " to ByteArray");
    }

    protected Datetime getDatetimeValue(int i)
            throws IndexOutOfBoundsException, InvalidConversionException {
        throw new InvalidConversionException(
             "Cannot convert " + datatype()
                                             + " to Datetime");
    }

    protected Datetime getDateValue(int i)
            throws IndexOutOfBoundsException, InvalidConversionException {
        throw new InvalidConversionException(
             "Cannot convert " + datatype() + " to Date");
    }

    protected Datetime getTimeValue(int i)
            throws IndexOutOfBoundsException, InvalidConversionException {
        throw new InvalidConversionException(
             "Cannot convert " + datatype() + " to Time");
    }

    /**
     * Backs asString, getValueAsEnumeration and getValueAsName for enumeration elements.
     */
    protected SchemaConstant getEnumerationAt(int i)
            throws IndexOutOfBoundsException, InvalidConversionException {
        throw new InvalidConversionException(
             "Cannot convert " + datatype()
                                             + " to Enumeration");
    }

    /**
     * Backs getObject and getObjectAt.
     */
    protected Object getRawValueAt(int i)
            throws IndexOutOfBoundsException, InvalidConversionException {
        throw new InvalidConversionException(
             "Cannot convert "
        + datatype() + " to Object");
    }

    /**
     * Backs getValueAsElement once the CHOICE or SEQUENCE test has passed.
     */
    protected ElementImpl getElementAt(int i)
            throws IndexOutOfBoundsException,
            InvalidConversionException {
        throw new InvalidConversionException(
             "Cannot convert " + datatype() + " to Element");
    }

    /**
     * Write hooks mirror the read hooks. The set*Value converters choose one by datatype code, and
     * any hook a subclass does not override throws.
     */
    protected void setBoolAt(boolean val, int i) {
        throw new InvalidConversionException(
              "Cannot convert Bool to"+ datatype());
    }

    protected void setCharAt(char val, int i) {
        throw new InvalidConversionException(
              "Cannot convert Char to"+ datatype());
    }

    protected void setInt32At(int val, int i) {
        throw new InvalidConversionException(
              "Cannot convert Int32 to"+ datatype());
    }

    protected void setInt64At(long val, int i) {
        throw new InvalidConversionException(
              "Cannot convert Int64 to"+ datatype());
    }

    protected void setFloat32At(float val, int i){
        throw new InvalidConversionException(
              "Cannot convert Float32 to"+ datatype());
    }

    protected void setFloat64At(double val, int i) {
        throw new InvalidConversionException(
              "Cannot convert Float64 to"+ datatype());
    }

    protected void setStringAt(String val, int i) {
        throw new InvalidConversionException(
              "Cannot convert String to" + datatype());
    }

    protected void setBytesAt(byte[] val, int i) {
        throw new InvalidConversionException(
              "Cannot convert ByteArray to" + datatype());
    }

    protected void setDatetimeAt(Datetime val, int i) {
        throw new InvalidConversionException(
              "Cannot convert Datetime to" + datatype());
    }

    protected void setEnumerationAt(SchemaConstant cons,int i) {
        throw new InvalidConversionException(
              "Cannot convert Enumeration to" + datatype());
    }

    /**
     * Dispatches on element kind in a fixed order: array, choice, sequence, enumeration, then
     * scalar. An exception thrown inside the try, including a ClassCastException from the casts,
     * is logged at FINER and reported as -1; 0 means the visitor filled the element.
     */
    protected int readElement(ElementImpl element, FieldVisitor visitor) {
        AttributeDefinition data = null;
        // This call is outside the try, so a failure here propagates instead of becoming -1.
        data = element.getDefinition().fieldData();
        try {
            if (element.isArray()) {
                return readArrayElement(element, visitor);
            }
            else if (element.isChoiceType()) {
                // The assert only runs with assertions enabled; without them a wrong subclass
                // shows up as a ClassCastException that the catch turns into -1.
                assert(element instanceof ChoiceElement);
                visitor.visit((ChoiceElement)element, data);
                return 0;
            }
            else if (element.isSequenceType()) {
                // Sequence elements are handed to the visitor as ChoiceElement2.
                assert(element instanceof ChoiceElement2);
                visitor.visit((ChoiceElement2)element, data);
                return 0;
            }
            else if (element.isEnumerationType()) {
                return readEnumElement(element, visitor);
            }
            else {
                return readScalarElement(element, visitor);
            }
        }
        catch (Exception ex) {
            if (logger.isLoggable(Level.FINER))
                logger.log(Level.FINER,
                        "Failed to manipulate: " + element.name(), ex);
            return -1;
        }
    }

    /**
     * Clears the list returned by getValues before visitElementList repopulates the array. When
     * the field's default value is an ElementImpl and this element is read-only, every child then
     * present is marked read-only too.
     */
    protected int readArrayElement(ElementImpl element, FieldVisitor visitor) {
        AttributeDefinition data = element.getDefinition().fieldData();

        ArrayElement arrayElement = (ArrayElement) element;
        ArrayList adapters = arrayElement.getValues();
        adapters.clear();
        visitor.visitElementList(arrayElement, data);
        // Both conditions must hold; a writable parent leaves the children's flags as the visitor
        // created them.
        if (data.getDefaultValue() instanceof ElementImpl && readOnly) {
            int size = adapters.size();
            for (int i = 0; i < size; ++i) {
                ElementImpl el = ((ElementImpl) adapters.get(i));
                el.readOnly = readOnly;
            }
        }
        return 0;
    }

    /**
     * The type of the argument passed to visit selects the visitor overload, and the value
     * returned is stored at index 0 through the matching converter. A Datetime is filled in place
     * by the visitor. Unlisted datatype codes return -1, while converter exceptions propagate to
     * readElement, which turns them into -1.
     */
    protected int readScalarElement(ElementImpl adapter,
                                          FieldVisitor visitor) {
        AttributeDefinition data = adapter.getDefinition().fieldData();
        switch(adapter.getSchemaType().datatype().intValue()) {
        case 0: // BOOL
            adapter.setBoolValue(visitor.visit(true, data), 0);
            break;
        case 1: // CHAR
            // The visitor's byte result is cast to char. A negative byte sign-extends, so -1
            // becomes the char 0xFFFF.
            adapter.setCharValue((char)visitor.visit((byte)1, data), 0);
            break;
        case 7: // INT32
            adapter.setInt32Value(visitor.visit(1, data), 0);
            break;
        case 8: // INT64
            adapter.setInt64Value(visitor.visit(1L, data), 0);
            break;
        case 5: // FLOAT32
            adapter.setFloat32Value(visitor.visit(1.0f, data), 0);
            break;
        case 6: // FLOAT64
            adapter.setFloat64Value(visitor.visit(1.0, data), 0);
            break;
        case 3: // DATETIME
        case 2: // DATE
        case 10: // TIME
            Datetime mtyDate = new Datetime();
            visitor.visit(mtyDate, data);
            adapter.setDatetimeValue(mtyDate, 0);
            break;
        case 9: // STRING
            adapter.setStringValue(visitor.visit("", data), 0);
            break;
        case 256: // BYTEARRAY
            adapter.setBytesValue(visitor.visit(new byte[0], data), 0);
            break;
        default:
            return -1;
        }
        return 0;
    }

    /**
     * Stores the constant found by findEnumConstant through setEnumerationValue, which checks list
     * membership again. A null result is logged at FINER and returns -1.
     */
    protected int readEnumElement(ElementImpl adapter, FieldVisitor visitor) {
        AttributeDefinition data = adapter.getDefinition().fieldData();

        SchemaConstant cons
            = findEnumConstant(data,
                               adapter.getSchemaType().constantList(),
                               visitor);
        if (cons != null) {
            adapter.setEnumerationValue(cons, 0);
            return 0;
        }
        else {
            if (logger.isLoggable(Level.FINER))
                logger.log(Level.FINER,
                        "Failed to manipulate " + adapter.name()
                        + " cannot find enum constant");
            return -1;
        }
    }

    /**
     * Most datatypes read a raw value from the visitor, box it, and match it with
     * constantForRawValue. STRING enumerations instead read an int position and take constantAt
     * that position, matching writeElement, which encodes string enumerations by their indexOf
     * position.
     */
    protected SchemaConstant findEnumConstant(AttributeDefinition data,
                                                   ConstantListImpl list,
                                                   FieldVisitor visitor) {
        Object actualValue = null;
        int idx = -1;
        boolean lookupByValue = true;

        // The switch uses the constant list's datatype code.
        Schema.Datatype datatype = list.datatype();
        switch (datatype.intValue()) {
        case 0: // BOOL
            actualValue = new Boolean(visitor.visit(true, data));
            break;
        case 1: // CHAR
            actualValue = new Character((char)visitor.visit((byte)1, data));
            break;
        case 7: // INT32
            actualValue = new Integer(visitor.visit(1, data));
            break;
        case 8: // INT64
            actualValue = new Long(visitor.visit(1L, data));
            break;
        case 5: // FLOAT32
            actualValue = new Float(visitor.visit(1.0f, data));
            break;
        case 6: // FLOAT64
            actualValue = new Double(visitor.visit(1.0d, data));
            break;
        case 3: // DATETIME
        case 2: // DATE
        case 10: // TIME
            Datetime mtyDate = new Datetime();
            visitor.visit(mtyDate, data);
            actualValue = mtyDate;
            break;
        case 9: // STRING
           // Here the visitor returns a position in the constant list, not text.
           idx = visitor.visit(0, data);
            lookupByValue = false;
            break;
        default:
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER,
                        "Failed to find enum constant. Invalid data type: "
                        + datatype);
            }
            // Unlisted list datatypes, BYTEARRAY included, return null, so readEnumElement reports
            // -1.
            return null;
        }
        // Only the STRING case clears lookupByValue, so every other listed datatype takes this
        // branch.
        if (lookupByValue) {
            return list.constantForRawValue(actualValue);
        }
        else {
            return (SchemaConstant)list.constantAt(idx);
        }
    }

    /**
     * For enumeration elements the datatype comes from the enumeration type, so an enum element is
     * encoded as its underlying value type. Arrays, choices and sequences are passed whole to the
     * encoder. Scalars go through the switch, and nullable elements without values are encoded as
     * a typed null. Any exception is logged at SEVERE and returns -1.
     */
    protected int writeElement(ElementImpl element, Encoder encoder) {
        try {
            Schema.Datatype dType;
            if (element.isEnumerationType()) {
                dType = element.getDefinition().getEnumerationType().datatype();
            }
            else {
                dType = element.datatype();
            }

            // Attribute data is fetched once and passed to every encoder call below.
            AttributeDefinition data = element.getDefinition().fieldData();

            if (element.isArray()) {
                encoder.visit((ArrayElement)element, data);
                return 0;
            }
            else if (element.isChoiceType()) {
                encoder.visit((ChoiceElement) element, data);
                return 0;
            }
            else if (element.isSequenceType()) {
                encoder.visit((ChoiceElement2) element, data);
                return 0;
            }
            else
            try {
                switch (dType.intValue()) {
                case 0: // BOOL
                    // The typed null makes Java pick the Boolean overload of visit. A non-nullable
                    // element without values goes to getValueAsBool, which throws and is caught
                    // below as -1.
                    if (element.isNullable() && 0 == element.numValues()) {
                        encoder.visit((Boolean) null, data);
                    }
                    else {
                        encoder.visit(element.getValueAsBool(), data);
                    }
                    break;
                case 1: // CHAR
                    if (element.isNullable() && 0 == element.numValues()) {
                        encoder.visit((Byte) null, data);
                    }
                    else {
                        // Enumeration elements encode their constant's value converted to the
                        // element's base type, not the constant itself.
                        if (element.getDefinition().isEnumerationType()) {
                            encoder.visit(element.getValueAsEnumeration()
                                             .getValueAsChar(), data);
                        }
                        else {
                            encoder.visit(element.getValueAsChar(), data);
                        }
                    }
                    break;
                case 7: // INT32
                    if (element.isNullable() && 0 == element.numValues()) {
                        encoder.visit((Integer) null, data);
                    }
                    else {
                        if (element.getDefinition().isEnumerationType()) {
                            encoder.visit(element.getValueAsEnumeration()
                                             .getValueAsInt32(), data);
                        }
                        else {
                            encoder.visit(element.getValueAsInt32(), data);
                        }
                    }
                    break;
                case 8: // INT64
                    if (element.isNullable() && 0 == element.numValues()) {
                        encoder.visit((Long) null, data);
                    }
                    else {
                        if (element.getDefinition().isEnumerationType()) {
                            encoder.visit(element.getValueAsEnumeration()
                                             .getValueAsInt64(), data);
                        }
                        else {
                            encoder.visit(element.getValueAsInt64(), data);
                        }
                    }
                    break;
                case 5: // FLOAT32
                    if (element.isNullable() && 0 == element.numValues()) {
                        encoder.visit((Float) null, data);
                    }
                    else {
                        if (element.getDefinition().isEnumerationType()) {
                            encoder.visit(element.getValueAsEnumeration()
                                             .getValueAsFloat32(), data);
                        }
                        else {
                            encoder.visit(element.getValueAsFloat32(), data);
                        }
                    }
                    break;
                case 6: // FLOAT64
                    if (element.isNullable() && 0 == element.numValues()) {
                        encoder.visit((Double) null, data);
                    }
                    else {
                        if (element.getDefinition().isEnumerationType()) {
                            encoder.visit(element.getValueAsEnumeration()
                                             .getValueAsFloat64(), data);
                        }
                        else {
                            encoder.visit(element.getValueAsFloat64(), data);
                        }
                    }
                    break;
                case 3: // DATETIME
                case 2: // DATE
                case 10: // TIME
                    // Temporal values have no null branch; a missing value throws in
                    // getValueAsDatetime and is caught below.
                    encoder.visit(element.getValueAsDatetime(), data);
                    break;
                case 9: // STRING
                    if (element.isNullable() && 0 == element.numValues()) {
                        encoder.visit((String) null, data);
                    }
                    else {
                        // String enumerations are encoded by the constant's position: with
                        // constants A, B and C, B encodes 1. A constant not found in the list
                        // returns -1 without encoding anything.
                        if (element.getDefinition().isEnumerationType()) {
                            SchemaConstant cons
                                = (SchemaConstant) element.getValueAsEnumeration();
                            int index = element.getSchemaType().constantList()
                                .indexOf(cons);
                            if (index >= 0) {
                                encoder.visit(index, data);
                            }
                            else {
                                return -1;
                            }
                        }
                        else {
                            encoder.visit(element.getValueAsString(), data);
                        }
                    }
                    break;
                case 256: // BYTEARRAY
                    // Bytes have no null branch; getValueAsBytes throws on a missing value, which
                    // the catch turns into -1.
                    encoder.visit(element.getValueAsBytes(), data);
                    break;
                }
            }
            catch (Exception ex) {
                // The inner catch covers scalar encoding; the outer one below covers the datatype
                // lookup and the container cases.
                logger.log(Level.SEVERE, "failed accessing field", ex);
                return -1;
            }
            return 0;
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "failed accessing complex field", ex);
            return -1;
        }
    }

    /**
     * Used by findChild. It throws for elements without children, and findElement turns that into
     * NotFoundException for read-only elements.
     */
    protected ElementImpl getSubElementAt(int index) {
        throw new UnsupportedOperationException("Not a sequence or choice type.");
    }

    /**
     * Replaces the definition, which changes name(), datatype() and every conversion decided from
     * them.
     */
    protected void setDefinition(ElementDefinition definition) {
        this.definition = definition;
    }

    //
    // Property query methods
    //

    public final boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Base elements are not arrays, so readElement and writeElement skip the array branch for
     * them.
     */
    public boolean isArray() {
        return false;
    }

    /**
     * Depends on the definition. It is tested before the datatype switch in asString,
     * setStringValue and setEnumerationValue, so enumeration handling takes priority there.
     */
    public boolean isEnumerationType() {
        return getDefinition().isEnumerationType();
    }

    /**
     * True for choice or sequence subclasses; always false in this base class because both tests
     * return false here.
     */
    public boolean isComplexType() {
        return isChoiceType() || isSequenceType();
    }

    public boolean isChoiceType() {
        return false;
    }

    public boolean isSequenceType() {
        return false;
    }

    /**
     * Read by writeElement to decide whether an element without values is encoded as a typed null.
     */
    public boolean isNullable() {
        return definition.isNullable();
    }

    public int getFieldId() {
        return definition.getId();
    }

    public ElementDefinition getDefinition() {
        return definition;
    }

    /**
     * The concrete schema type. It supplies the constant lists for enumerations and the
     * name-to-index lookup used by findChild.
     */
    public SchemaTypeImpl getSchemaType() {
        return definition.getTypeDef();
    }

    /**
     * The child accessors below throw in this base class; sequence, choice and array subclasses
     * override them.
     */
    public ElementImpl getChildAt(int index) {
        throw new UnsupportedOperationException("Not a sequence or choice type.");
    }

    public ElementImpl getChild(Name name) {
        throw new UnsupportedOperationException("Not a sequence or choice type.");
    }

    public ElementImpl getChildByName(String name) {
        throw new UnsupportedOperationException("Not a sequence or choice type.");
    }

    public ElementImpl getArrayElement(int index) {
        throw new UnsupportedOperationException("Not a sequence or choice type.");
    }

    public ElementImpl getChoiceElement() {
        throw new UnsupportedOperationException("Not a choice type.");
    }

    public ElementImpl selectChoice(Name name) {
        throw new UnsupportedOperationException("Not a choice type.");
    }

    public ElementImpl selectChoiceByName(String name) {
        throw new UnsupportedOperationException("Not a choice type.");
    }

    /**
     * Non-choice elements map the name to a position through the schema type and fetch that
     * sub-element; an unknown name returns null. A choice looks only at sub-element 0 and returns
     * it when the name equals its primary or any alternate name.
     */
    private ElementImpl findChild(Name name) {
        if (datatype() != Schema.Datatype.CHOICE) {
            Integer index = getSchemaType().findIndexByName(name);
            if (index == null) {
                return null;
            }
            else {
                return getSubElementAt(index.intValue());
            }
        }
        else {
            // A null sub-element at position 0 also yields null, so hasElement reports false for
            // it.
            ElementImpl elementImpl = getSubElementAt(0);
            if (elementImpl != null && elementImpl.matchesName(name)) {
                return elementImpl;
            }
            else {
                return null;
            }
        }
    }

    /**
     * Throws InvalidConversionException naming the datatype unless a subclass overrides it.
     */
    public ElementImpl getElementOrThrow(int i) {
        throw new InvalidConversionException("Cannot convert " + datatype() + " to element");
    }

    /**
     * The set*On helpers write index 0 of the resolved child and turn an IndexOutOfBoundsException
     * into an InvalidConversionException that names the child's type; other exceptions pass
     * through. setBoolOn and setCharOn use the child's public setValue, so they also check the
     * child's read-only flag, while the others call the converters directly.
     */
    private ElementImpl setBoolOn(ElementImpl element, boolean value) {

        try {
            element.setValue(value, 0);
            return element;
        } catch (IndexOutOfBoundsException ex) {
            throw new InvalidConversionException(
                    "Error setting element value for "
                    + element.typeDefinition().name() , ex);
        }

    }

    /**
     * Goes through setValue, so a read-only child throws UnsupportedOperationException before
     * conversion.
     */
    private ElementImpl setCharOn(ElementImpl element, char value) {

        try {
            element.setValue(value, 0);
            return element;
        } catch (IndexOutOfBoundsException ex) {
            throw new InvalidConversionException(
                    "Error setting element value for "
                    + element.typeDefinition().name() , ex);
        }

    }

    /**
     * Calls setInt32Value directly, so the child's datatype alone decides success.
     */
    private ElementImpl setInt32On(ElementImpl element, int value) {

        try {
            element.setInt32Value(value, 0);
            return element;
        } catch (IndexOutOfBoundsException ex) {
            throw new InvalidConversionException(
                    "Error setting element value for "
                    + element.typeDefinition().name() , ex);
        }

    }

    private ElementImpl setInt64On(ElementImpl element, long value) {

        try {
            element.setInt64Value(value, 0);
            return element;
        } catch (IndexOutOfBoundsException ex) {
            throw new InvalidConversionException(
                    "Error setting element value for "
                    + element.typeDefinition().name() , ex);
        }

    }

    private ElementImpl setFloat32On(ElementImpl element, float value) {

        try {
            element.setFloat32Value(value, 0);
            return element;
        } catch (IndexOutOfBoundsException ex) {
            throw new InvalidConversionException(
                    "Error setting element value for "
                    + element.typeDefinition().name() , ex);
        }

    }

    private ElementImpl setFloat64On(ElementImpl element, double value) {

        try {
            element.setFloat64Value(value, 0);
            return element;
        } catch (IndexOutOfBoundsException ex) {
            throw new InvalidConversionException(
                    "Error setting element value for "
                    + element.typeDefinition().name() , ex);
        }

    }

    private ElementImpl setDatetimeOn(ElementImpl element, Datetime value) {

        try {
            element.setDatetimeValue(value, 0);
            return element;
        } catch (IndexOutOfBoundsException ex) {
            throw new InvalidConversionException(
                    "Error setting element value for "
                    + element.typeDefinition().name() , ex);
        }

    }

    /**
     * A Constant that is not a SchemaConstant becomes InvalidConversionException inside
     * setEnumerationValue.
     */
    private ElementImpl setConstantOn(ElementImpl element, Constant value) {

        try {
            element.setEnumerationValue(value, 0);
            return element;
        } catch (IndexOutOfBoundsException ex) {
            throw new InvalidConversionException(
                    "Error setting element value for "
                    + element.typeDefinition().name() , ex);
        }

    }

    /**
     * A name missing from the child's constant list becomes InvalidConversionException inside
     * setEnumerationValueByName.
     */
    private ElementImpl setNameOn(ElementImpl element, Name value) {

        try {
            element.setEnumerationValueByName(value, 0);
            return element;
        } catch (IndexOutOfBoundsException ex) {
            throw new InvalidConversionException(
                    "Error setting element value for "
                    + element.typeDefinition().name() , ex);
        }

    }

    /**
     * Parse failures inside setStringValue pass through this helper unchanged.
     */
    private ElementImpl setStringOn(ElementImpl element, String value) {

        try {
            element.setStringValue(value, 0);
            return element;
        } catch (IndexOutOfBoundsException ex) {
            throw new InvalidConversionException(
                    "Error setting element value for "
                    + element.typeDefinition().name() , ex);
        }

    }

    private ElementImpl setBytesOn(ElementImpl element, byte []value) {

        try {
            element.setBytesValue(value, 0);
            return element;
        } catch (IndexOutOfBoundsException ex) {
            throw new InvalidConversionException(
                    "Error setting element value for "
                    + element.typeDefinition().name() , ex);
        }

    }

    /**
     * Uses the same letters as the CHAR branch of asBool; any other character, such as '1', throws
     * InvalidConversionException. setCharValue calls it for BOOL targets.
     */
    private boolean parseBool(char ch) {
        if (ch == 'y' || ch == 'Y' || ch == 't' || ch == 'T') {
            return true;
        }
        if (ch == 'n' || ch == 'N' || ch == 'f' || ch == 'F') {
            return false;
        }
        throw new InvalidConversionException("Could not convert " + ch + " to Bool");
    }
}
