/*
 * Holds one object-valued scalar: every typed setter goes through set, which accepts only index 0
 * and stores the object as given. Each getter checks the index and nullness, then chooses a
 * representation from the stored object's runtime type. Anything it does not handle falls through
 * to ElementImpl. Copying, equality and printing work from the stored object alone.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Constant;
import com.zentaro.blpapi.ConstantsList;
import com.zentaro.blpapi.Datetime;
import com.zentaro.blpapi.NotFoundException;

import java.io.IOException;

/**
 * Scalar element whose value is an object: the constant of an enumeration, or a STRING, DATE,
 * DATETIME, TIME or BYTEARRAY value. null means the element is null.
 */
public class EnumerationElement extends ElementImpl {
    /**
     * Holds a SchemaConstant, String, Datetime or byte[]. Whichever setter ran last decides the
     * type, and null marks the element as null.
     */
    private Object value = null;

    public EnumerationElement(ElementDefinition definition, boolean readOnly) {
        super(readOnly, definition);
    }

    public EnumerationElement(EnumerationElement original) {
        this(original.getDefinition(), original.readOnly);
        // Copies the reference only, so a byte[] value is shared between the copy and the
        // original.
        this.value = original.value;
    }

    public boolean isNull() {
        return value == null;
    }

    public void reset() {
        value = null;
    }

    public void setToNull() {
        value = null;
    }

    /**
     * Rejects any index but 0, and also index 0 when the element is null. As a result every getter
     * below throws IndexOutOfBoundsException on a null element rather than returning null.
     */
    private void checkIndex(int index) {
        if (index != 0 || isNull()) {
            throw new IndexOutOfBoundsException("Invalid index: " + index
                    + " numValues = " + numValues());
        }
    }

    /**
     * Unlike checkIndex, this allows a null element, which is how a null element first gets a
     * value.
     */
    private void set(Object v, int index) {
        if (index != 0) {
            throw new IndexOutOfBoundsException("Invalid index for scalar type");
        }
        value = v;
    }

    public boolean isEqualTo(Constant rhs, int index) {
        checkIndex(index);
        // Matches either the constant itself or its raw value, so a value stored as the raw value
        // still matches the constant.
        return value.equals(rhs) || value.equals(((SchemaConstant) rhs).getRawValue());
    }

    public Constant findConstant(ConstantsList clist, int index) {
        // Returns the first matching constant in list order. An empty list, or one with no match,
        // throws NotFoundException. A null element instead fails in checkIndex on the first
        // comparison.
        for (int i = 0, n = clist.numConstants(); i < n; ++i) {
            if (isEqualTo(clist.constantAt(i), index)) {
                return clist.constantAt(i);
            }
        }
        throw new NotFoundException("Constant: " + toString()
                 + " not present in the specified list.");
    }

    protected String getStringValue(int index) {
        checkIndex(index);
        if (value instanceof SchemaConstant) {
            return ((SchemaConstant) value).name().toString();
        }
        if (value instanceof String || value instanceof Datetime) {
            return value.toString();
        }
        return super.getStringValue(index);
    }

    protected byte[] getBytesValue(int index) {
        checkIndex(index);
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        return super.getBytesValue(index);
    }

    protected Datetime getDatetimeValue(int index) {
        checkIndex(index);
        if (value instanceof Datetime) {
            return (Datetime) value;
        }
        return super.getDatetimeValue(index);
    }

    /**
     * Date, time and datetime share one stored Datetime, so all three getters return the same
     * object.
     */
    protected Datetime getDateValue(int index) {
        return getDatetimeValue(index);
    }

    protected Datetime getTimeValue(int index) {
        return getDatetimeValue(index);
    }

    protected SchemaConstant getEnumerationAt(int index) {
        checkIndex(index);
        if (value instanceof SchemaConstant) {
            return (SchemaConstant) value;
        }
        return super.getEnumerationAt(index);
    }

    protected Object getRawValueAt(int index) {
        checkIndex(index);
        if (value instanceof SchemaConstant) {
            return ((SchemaConstant) value).getRawValue();
        }
        return value;
    }

    protected void setStringAt(String v, int index) {
        set(v, index);
    }

    protected void setBytesAt(byte[] v, int index) {
        set(v, index);
    }

    protected void setDatetimeAt(Datetime v, int index) {
        set(v, index);
    }

    protected void setEnumerationAt(SchemaConstant v, int index) {
        set(v, index);
    }

    protected void printTo(IndentingWriter writer) throws IOException {
        writer.indent();
        writer.write(name().toString());
        writer.write(" = ");
        if (!isNull()) {
            writer.write(getStringValue(0));
        }
        writer.newLine();
    }

    public Object clone() {
        return new EnumerationElement(this);
    }

    /**
     * Compares stored values only, so elements with different definitions but equal values are
     * equal. byte[] values compare by reference, since arrays use Object.equals.
     */
    public boolean equals(Object rhs) {
        if (!(rhs instanceof EnumerationElement)) return false;
        Object other = ((EnumerationElement) rhs).value;
        return value == null ? other == null : value.equals(other);
    }
}
