/*
 * Stores a single bool, char, int32 or float32 value in one int field, with a separate null flag.
 * The setters write only index 0 and clear the flag, and the getters read the field back according
 * to the element's datatype. A float is kept as its IEEE bit pattern, so both comparisons and
 * constant lookups match raw bits rather than numeric values.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Constant;
import com.zentaro.blpapi.ConstantsList;
import com.zentaro.blpapi.InvalidConversionException;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.Schema;

import java.io.IOException;

public class ScalarValue extends ElementImpl {
    /**
     * Raw storage: a bool is 0 or 1, a char is its code unit, and a float32 is its
     * Float.floatToIntBits pattern.
     */
    private int value = 0;
    private boolean nullFlag = false;

    /**
     * An optional element (minValues 0) starts out null, and a required one starts as a non-null
     * zero.
     */
    public ScalarValue(ElementDefinition definition, boolean readOnly) {
        super(readOnly, definition);
        if (definition.minValues() == 0) {
            this.nullFlag = true;
        }
    }

    /**
     * The delegated constructor sets the null flag from the definition, and the next two lines
     * overwrite it with the original's actual state.
     */
    public ScalarValue(ScalarValue original) {
        this(original.getDefinition(), original.readOnly);
        this.value = original.value;
        this.nullFlag = original.nullFlag;
    }

    /**
     * Every setter goes through here, so any assignment makes the value non-null.
     */
    private void setRawValue(int v) {
        this.value = v;
        this.nullFlag = false;
    }

    /**
     * Back to the state the constructor leaves: zero, and null only for an optional element.
     */
    public void reset() {
        this.value = 0;
        this.nullFlag = getDefinition().minValues() == 0;
    }

    //ElementImpl overrides
    public boolean isNull() {
        return nullFlag;
    }
    
    public void setToNull() {
        this.value = 0;
        this.nullFlag = true;
    }

    /**
     * A BOOL value never equals a constant. If the constant cannot be converted to this element's
     * type, the result is false rather than an exception.
     */
    public boolean isEqualTo(Constant rhs, int index) {
        if (index >= numValues()) {
            throw new IndexOutOfBoundsException("Invalid index: " + index 
                    + " numValues = " + numValues());
        }
        Schema.Datatype d = datatype();
        try {
            if (d == Schema.Datatype.BOOL)      return false;
            if (d == Schema.Datatype.CHAR)
                return rhs.getValueAsChar() == value;
            if (d == Schema.Datatype.INT32)
                return rhs.getValueAsInt32() == value;
            // Any datatype other than BOOL, CHAR or INT32 is compared as float bits. So 0.0f and
            // -0.0f do not match, while NaN constants match only with the same bit pattern.
            return Float.floatToIntBits(rhs.getValueAsFloat32()) == value;
        } catch (InvalidConversionException e) {
            return false;
        }
    }

    /**
     * Linear scan that returns the first constant whose converted value equals the stored value.
     * An empty list, no match, or a failed conversion all end in NotFoundException.
     */
    public Constant findConstant(ConstantsList clist, int index) {
        if (index >= numValues()) {
            throw new IndexOutOfBoundsException("Invalid index: " + index 
                    + " numValues = " + numValues());
        }
        Constant result;
        Schema.Datatype d = datatype();
        try {
            for (int i = 0, n = clist.numConstants(); i < n; ++i) {
                // For a BOOL value the first pass of the loop throws, so no constant is ever
                // found.
                if (d == Schema.Datatype.BOOL) {
                    throw new NotFoundException("Constant: " + toString() +
                        " not present in the specified list.");
                } else if (d == Schema.Datatype.CHAR) {
                    if (clist.constantAt(i).getValueAsChar() == value) {
                        result = clist.constantAt(i);
                        return result;
                    }
                } else if (d == Schema.Datatype.INT32) {
                    if (clist.constantAt(i).getValueAsInt32() == value) {
                        result = clist.constantAt(i);
                        return result;
                    }
                } else {
                    if (Float.floatToIntBits(
                            clist.constantAt(i).getValueAsFloat32()) 
                            == value) {
                        result = clist.constantAt(i);
                        return result;
                    }
                }
            }
        } catch (InvalidConversionException e) {
            throw new NotFoundException("Constant: " + toString()
                  + " not present in the specified list", e);
        }

        throw new NotFoundException("Constant: " + toString() 
                 + " not present in the specified list.");
    }
        
    protected boolean getBoolValue(int index) {
        return value != 0;
    }

    protected char getCharValue(int index) {
        return (char)value;
    }

    public int getInt32Value(int index) {
        return value;
    }

    /**
     * Widens the stored int, which for a float32 element is its bit pattern and not its numeric
     * value.
     */
    public long getInt64Value(int index) {
        return getInt32Value(index);
    }

    public float getFloat32Value(int index) {
        return Float.intBitsToFloat(value);
    }

    /**
     * Widens the decoded float, so 0.1f comes back as the double nearest that float, not as 0.1.
     */
    public double getFloat64Value(int index) {
        return getFloat32Value(index);
    }

    /**
     * Formats according to the datatype. Any datatype outside the four stored here throws
     * InvalidConversionException.
     */
    public String getStringValue(int index) {
        switch (datatype().intValue()) {
            case Schema.Datatype.Constants.BOOL:
                return Boolean.toString(value != 0);
            case Schema.Datatype.Constants.CHAR:
                return Character.toString((char)value);
            case Schema.Datatype.Constants.INT32:
                return Integer.toString(value);
            case Schema.Datatype.Constants.FLOAT32:
                return Float.toString(Float.intBitsToFloat(value));
            default:
                throw new InvalidConversionException("Cannot convert " 
                                               + datatype() + " to String");
        }
    }

    protected Object getRawValueAt(int index) {
        if (index >= numValues()) {
            throw new IndexOutOfBoundsException("Invalid index: " + index 
                    + " numValues = " + numValues());
        }
        switch (datatype().intValue()) {
            case Schema.Datatype.Constants.BOOL:
                return new Boolean(value != 0);
            case Schema.Datatype.Constants.CHAR:
                return new Character((char)value);
            case Schema.Datatype.Constants.INT32:
                return new Integer(value);
            case Schema.Datatype.Constants.FLOAT32:
                return new Float(Float.intBitsToFloat(value));
            default:
                return null;
        }
    }

    /**
     * A null value prints as "name = " followed only by a newline. A non-IO exception while
     * formatting writes the error marker after whatever part of the line was already written.
     */
    protected void printTo(IndentingWriter writer) throws IOException {
        try {
            writer.indent();
            writer.write(name().toString());
            writer.write(" = ");
            
            if (!isNull()) {
                if (datatype() == Schema.Datatype.CHAR)
                    writer.write("'");
                writer.write(getValueAsString());
                if (datatype() == Schema.Datatype.CHAR)
                    writer.write("'");
            }
            
            writer.newLine();
            
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            writer.write(" #error! ]");
            writer.newLine();
        } 
        // Errors are not caught here.
    }
        
    public Object clone() { 
        return new ScalarValue(this);
    }

    /**
     * Equal when null-ness, datatype and raw bits all agree. The element name and definition are
     * not compared, and setToNull zeroes the value, so two null values of the same datatype are
     * equal.
     */
    public boolean equals(Object rhs) {
        if (rhs == null) return false;
        if (!(rhs instanceof ScalarValue)) return false;
        ScalarValue chsRhs = (ScalarValue)rhs;
        if (this.isNull() != chsRhs.isNull()) return false;
        if (this.datatype() == chsRhs.datatype() && 
                this.value == chsRhs.value) {
            return true;
        }
        return false;
    }

    // Modifiers
    protected void setBoolAt(boolean value, int index) {
        // A scalar has only index 0, and every other index is rejected before anything changes.
        if (index != 0) {
            throw new IndexOutOfBoundsException("Invalid index for scalar type"); 
        }
        setRawValue(value ? 1 : 0);
    }
    protected void setCharAt(char value, int index) {
        if (index != 0) {
            throw new IndexOutOfBoundsException("Invalid index for scalar type"); 
        }
        setRawValue(value);
    }
    protected void setInt32At(int value, int index) {
        if (index != 0) {
            throw new IndexOutOfBoundsException("Invalid index for scalar type"); 
        }
        setRawValue(value);
    }
    protected void setFloat32At(float value, int index) {
        if (index != 0) {
            throw new IndexOutOfBoundsException("Invalid index for scalar type"); 
        }
        // Stores the bit pattern, for example 1.0f is stored as 1065353216.
        setRawValue(Float.floatToIntBits(value));
    }

};
