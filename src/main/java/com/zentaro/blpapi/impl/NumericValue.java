/*
 * Holds one 64-bit number whose meaning depends on the element's datatype: INT64 values are used
 * as stored, while FLOAT64 values go through Double.longBitsToDouble and doubleToLongBits on every
 * read and write. A separate flag marks the null state, which the setters clear and setToNull or
 * reset may set; readers, comparisons and printing all branch on isInt64 to pick the view.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Constant;
import com.zentaro.blpapi.ConstantsList;
import com.zentaro.blpapi.InvalidConversionException;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.Schema;

import java.io.IOException;

/**
 * Scalar INT64 or FLOAT64 element, the 64-bit sibling of ScalarValue: the value is held in a
 * long, a FLOAT64 as its bits.
 */
public class NumericValue extends ElementImpl {
    private long value = 0;
    private boolean nullFlag = false;

    public NumericValue(ElementDefinition definition, boolean readOnly) {
        super(readOnly, definition);
        // An optional element (minValues 0) starts null, like ScalarValue.
        if (definition.minValues() == 0) {
            this.nullFlag = true;
        }
    }

    public NumericValue(NumericValue original) {
        this(original.getDefinition(), original.readOnly);
        this.value = original.value;
        this.nullFlag = original.nullFlag;
    }

    /**
     * Every store goes through here, so any set, even of 0, makes the element non-null.
     */
    private void setRawValue(long v) {
        this.value = v;
        this.nullFlag = false;
    }

    private boolean isInt64() {
        return datatype() == Schema.Datatype.INT64;
    }

    public boolean isNull() {
        return nullFlag;
    }

    public void reset() {
        this.value = 0;
        // Back to the constructor's state: value 0, and null only when the element is optional.
        this.nullFlag = getDefinition().minValues() == 0;
    }

    public void setToNull() {
        // The value is zeroed as well because equals compares the raw value even for null
        // elements, so two nulls must also agree on it.
        this.value = 0;
        this.nullFlag = true;
    }

    public boolean isEqualTo(Constant rhs, int index) {
        checkIndex(index);
        try {
            if (isInt64()) {
                return rhs.getValueAsInt64() == value;
            }
            // A FLOAT64 element matches by bit pattern, so 0.0 and -0.0 differ; a constant that
            // cannot convert to the needed type counts as unequal rather than throwing.
            return Double.doubleToLongBits(rhs.getValueAsFloat64()) == value;
        } catch (InvalidConversionException e) {
            return false;
        }
    }

    public Constant findConstant(ConstantsList clist, int index) {
        checkIndex(index);
        // A linear scan that returns the first matching constant; the index is checked again for
        // each candidate inside isEqualTo.
        for (int i = 0, n = clist.numConstants(); i < n; ++i) {
            if (isEqualTo(clist.constantAt(i), index)) {
                return clist.constantAt(i);
            }
        }
        throw new NotFoundException("Constant: " + toString()
                 + " not present in the specified list.");
    }

    private void checkIndex(int index) {
        if (index >= numValues()) {
            throw new IndexOutOfBoundsException("Invalid index: " + index
                    + " numValues = " + numValues());
        }
    }

    protected long getInt64Value(int index) {
        if (!isInt64()) {
            return super.getInt64Value(index);
        }
        return value;
    }

    protected double getFloat64Value(int index) {
        // An INT64 value is widened, so 3 reads as 3.0; FLOAT64 bits are turned back into the
        // double.
        return isInt64() ? (double) value : Double.longBitsToDouble(value);
    }

    protected String getStringValue(int index) {
        return isInt64() ? Long.toString(value)
                         : Double.toString(Double.longBitsToDouble(value));
    }

    protected Object getRawValueAt(int index) {
        checkIndex(index);
        if (isInt64()) {
            return new Long(value);
        }
        return new Double(Double.longBitsToDouble(value));
    }

    protected void printTo(IndentingWriter writer) throws IOException {
        writer.indent();
        writer.write(name().toString());
        writer.write(" = ");
        // A null element prints its name and " = " with nothing after it.
        if (!isNull()) {
            writer.write(getStringValue(0));
        }
        writer.newLine();
    }

    public Object clone() {
        return new NumericValue(this);
    }

    public boolean equals(Object rhs) {
        if (!(rhs instanceof NumericValue)) return false;
        NumericValue other = (NumericValue) rhs;
        // Compares null flags, datatypes and raw bits, so two FLOAT64 elements holding 0.0 and
        // -0.0 are unequal.
        return this.isNull() == other.isNull()
                && this.datatype() == other.datatype() && this.value == other.value;
    }

    protected void setInt64At(long value, int index) {
        if (index != 0) {
            throw new IndexOutOfBoundsException("Invalid index for scalar type");
        }
        setRawValue(value);
    }

    protected void setFloat64At(double value, int index) {
        if (index != 0) {
            throw new IndexOutOfBoundsException("Invalid index for scalar type");
        }
        setRawValue(Double.doubleToLongBits(value));
    }
}
