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

public class cb extends cU implements bc {
    private ArrayList<Object> mk; // contains only atomic values or
                         // elements
  
    private static final Integer ml = new Integer(0);
    private static final Logger bX = 
        dR.ah("blpapi.ElementImplArray");
    // optional bounds used by a(bI); negative means the whole array
    private int mm = -1;
    private int mn   = -1;
    private static bz mo;
    
    /**
     * Sets the initial list capacity from the schema bounds. If maxValues is at most 10 and not
     * -1, the capacity is maxValues. If it is bounded and no more than twice minValues, the
     * capacity is also maxValues (min 8, max 12 gives 12). Otherwise the capacity is minValues
     * (min 2, max 50 gives 2; unbounded gives min).
     */
    public cb(bz definition, boolean readOnly) {
        super(readOnly, definition);
        if (definition.maxValues() == -1 || 
                        definition.maxValues() > 10) {
            if (definition.maxValues() != -1 &&
                definition.maxValues() <= definition.minValues() * 2)
                mk = new ArrayList<Object>(definition.maxValues());
            else
                mk = new ArrayList<Object>(definition.minValues());
        }
        else
            mk = new ArrayList<Object>(definition.maxValues());
    }

    /**
     * Copies the list entries by reference, so nested elements and byte arrays are shared with the
     * source array.
     */
    public cb(cb arrayElement) {
        this(arrayElement.fX(), arrayElement.qG);
        mk = new ArrayList<Object>(arrayElement.mk.size());
        
        int numValues = arrayElement.mk.size();
        for (int i = 0; i < numValues; ++i)
            mk.add(arrayElement.mk.get(i));
    }

    public boolean isArray() {
        return true;
    }
    
    public int numValues() {
        return mk.size();
    }
    
    /**
     * An array always reports non-null, even when it is empty.
     */
    public boolean isNull() {
        return false;
    }

    /**
     * An array cannot be set to null, so this always throws.
     */
    public void ay() {
        throw new InvalidConversionException("Could not set field "
                + name() + " to null");
    }
    
    /**
     * Matches when the constant's by() value equals the stored object. An index outside the list
     * throws from ArrayList.get.
     */
    public boolean isEqualTo(Constant constant, int index) {
        Object object = mk.get(index);

        return ((SchemaConstant) constant).by().equals(
                object);
    }

    /**
     * Returns the first constant in list order whose by() value equals the stored object. Throws
     * NotFoundException if none matches.
     */
    public Constant findConstant(ConstantsList constants, int index) {
        Object object = mk.get(index);
        int numConstants = constants.numConstants();
        for (int j = 0; j < numConstants; j++) {
            if (((SchemaConstant) constants.constantAt(j)).by()
                    .equals(object)) { return constants.constantAt(j); }
        }
        throw new NotFoundException("Constant: " + toString()
                + " not present in the specified list.");
    }

    public cU O(int index) {

        if (index >= numValues()) {
            throw new IndexOutOfBoundsException("Invalid index: " + index
                    + " numValues = " + numValues());
        }
        try {
            return (cU) mk.get(index);
        } catch (ClassCastException e) {
            throw new InvalidConversionException("Cannot convert " + datatype()
                    + " to element");
        } catch (NullPointerException e) {
            throw new InvalidConversionException("Null Element");
        }
    }

    /**
     * Scalars print on one line, separated by ", ", with a newline after the last one. Element
     * entries print themselves. Any exception other than IOException appends " #error! ]" after
     * whatever was already written.
     */
    protected void a(cS stream) throws IOException {
        try {
            stream.indent();
            stream.write(name().toString());
            if (isNull()) {
                stream.write("[] = ");
                stream.newLine();
            }
            else {
                stream.write("[] = {");
                stream.fR();
                if (mk.size() > 0
                        && !(mk.get(0) instanceof cU)) {
                    stream.indent();
                }
                int numValues = mk.size();
                for (int i = 0; i < numValues; i++) {
                    Object elementOrValue = mk.get(i);
                    if (elementOrValue instanceof cU) {
                        ((cU) elementOrValue).a(stream);
                    }
                    else {
                        stream.write(elementOrValue.toString());
                        if (i < (mk.size() - 1)) {
                            stream.write(", ");
                        }
                        else {
                            stream.newLine();
                        }
                    }

                }
                stream.fS();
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

    public cU eB() {

        cU newElem = eC();
        mk.add(newElem);
        return newElem;
    }

    /**
     * Only CHOICE and SEQUENCE arrays can create elements. The new element gets the same fX() and
     * qG as this array. Arrays of simple types always throw here.
     */
    private cU eC() {
        Schema.Datatype d = datatype();

        if (mo == null) {
        }

        if (d == Schema.Datatype.CHOICE) {
            return new dL(fX(), this.qG);
        } 
        else if (d == Schema.Datatype.SEQUENCE) {
            return new U(fX(), this.qG);
        } 

        throw new UnsupportedOperationException("Cannot appendElement to an array of simple type use appendValue instead");
    }
    
    /**
     * This method and the other single-value appenders below pass index -1. They log an
     * IndexOutOfBoundsException at FINE and swallow it, so the caller never sees it.
     */
    public void k(boolean v) {
        try {
            b(v, -1);
        } catch (IndexOutOfBoundsException ex) {
            bX.log(Level.FINE, "Error appending", ex);
        }
    }

    public void a(char v) {
        try {
            b(v, -1);
        } catch (IndexOutOfBoundsException ex) {
            bX.log(Level.FINE, "Error appending", ex);
        }
    }

    public void P(int v) {
        try {
            f(v, -1);
        } catch (IndexOutOfBoundsException ex) {
            bX.log(Level.FINE, "Error appending", ex);
        }
    }

    public void l(long v) {
        try {
            c(v, -1);
        } catch (IndexOutOfBoundsException ex) {
            bX.log(Level.FINE, "Error appending", ex);
        }
    }

    public void a(double v) {
        try {
            b(v, -1);
        } catch (IndexOutOfBoundsException ex) {
            bX.log(Level.FINE, "Error appending", ex);
        }
    }

    public void a(float v) {
        try {
            b(v, -1);
        } catch (IndexOutOfBoundsException ex) {
            bX.log(Level.FINE, "Error appending", ex);
        }
    }

    public void b(Datetime v) {
        try {
            b(v, -1);
        } catch (IndexOutOfBoundsException ex) {
            bX.log(Level.FINE, "Error appending", ex);
        }
    }

    public void a(Constant v) {
        try {
            a(v, -1);
        } catch (IndexOutOfBoundsException ex) {
            bX.log(Level.FINE, "Error appending", ex);
        }
    }

    public void l(Name v) {
        try {
            c(v, -1);
        } catch (IndexOutOfBoundsException ex) {
            bX.log(Level.FINE, "Error appending", ex);
        }
    }

    public void T(String v) {
        try {
            f(v, -1);
        } catch (IndexOutOfBoundsException ex) {
            bX.log(Level.FINE, "Error appending", ex);
        }
    }

    public void a(byte[] v) {
        try {
            b(v, -1);
        } catch (IndexOutOfBoundsException ex) {
            bX.log(Level.FINE, "Error appending", ex);
        }
    }

    public Object clone() {
        return new cb(this);
    }
    
    /**
     * Removes every value but keeps the sizing bounds in mm and mn.
     */
    public void reset() {
        mk.clear();
    }

    /**
     * Sets the range used when sizing: start is inclusive and end is exclusive. The range persists
     * until it is changed; reset does not clear it.
     */
    public void b(int start, int end) {
        mm = start;
        mn   = end;
    }
    
    /**
     * Picks the range of values that is passed to the sizer. If either bound is negative, the
     * whole array is used. Otherwise the bounds are clamped and written back into mm and mn, so
     * later calls reuse the clamped values. Example: with 5 values, b(2, 9) gives [2, 5) and b(7,
     * 9) gives [4, 5).
     */
    public int a(bI sizer) {
        if (mm < 0 || mn < 0)
            return a(sizer, 0, mk.size());

        int numValues = mk.size();
        if (mm < 0) 
            mm = 0;
        if (mm >= numValues)
            mm = numValues - 1;
        if (mn < 0)
            mn = 0;
        if (mn > numValues)
            mn = numValues;
        
        return a(sizer, mm, mn);
    }

    /**
     * If jx() is an element, one nested element is read and appended, and a null result gives -1.
     * Otherwise a single value is read by b(aH). A ClassCastException is logged at FINE and gives
     * -1.
     */
    public int a(aH transformer) {
        AttributeDefinition definition = qF.fieldData(); 
        try {
            if (definition.getDefaultValue() instanceof cU) {
                cU obj = (cU) transformer
                        .b((dE) definition.getDefaultValue());
                if (obj == null) {
                    return -1;
                }
                mk.add(obj);
            }
            else {
                int rc = b(transformer);
                if (rc < 0)
                    return rc;
            }
        } catch (ClassCastException e) {
            bX.log(Level.FINE, "Failed to manipulate array element: " + 
                            qF.name(), e);
            return -1;
        }
        return 0;
    }
    
    /**
     * Returns the live list, so changes made by the caller change this array.
     */
    public ArrayList<Object> cO() {
        return mk;
    }

    /**
     * Two arrays are equal when they hold equal entries in the same order.
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (! (obj instanceof cb)) { return false; }
        cb array = (cb) obj;
        if (this.isNull() != array.isNull()) { return false; }
        if (mk.size() != array.mk.size()) { return false; }

        int numValues = mk.size();
        for (int i = 0; i < numValues; i++) {
            Object myElem = mk.get(i);
            Object otherElem = array.mk.get(i);
            if (! myElem.equals(otherElem)) { return false; }
        }
        
        return true;
    }

    /**
     * This getter and the typed getters below report a null entry as "Null element". Any other
     * failure, including a bad index or a wrong stored type, is reported as "Cannot convert". An
     * enumeration entry is read through its constant.
     */
    protected boolean Q(int index) {
        try {
            return ((Boolean) mk.get(index)).booleanValue();
        } catch (NullPointerException e) {
            throw new InvalidConversionException("Null element");
        } 
        catch (Exception e) {
            throw new InvalidConversionException("Cannot convert "
                    + datatype() + " to Boolean");
        }
    }

    protected char R(int index) {
        try {
            if (isEnumerationType()) { return ((SchemaConstant) mk
                    .get(index)).getValueAsChar(); }
            return ((Character) mk.get(index)).charValue();
        } catch (NullPointerException e) {
            throw new InvalidConversionException("Null element");
        } 
        catch (Exception e) {
            throw new InvalidConversionException("Cannot convert "
                    + datatype() + " to Char");
        }
    }

    protected int S(int index) {
        try {
            if (isEnumerationType()) { return ((SchemaConstant) mk
                    .get(index)).getValueAsInt32(); }
            return ((Integer) mk.get(index)).intValue();
        } catch (NullPointerException e) {
            throw new InvalidConversionException("Null element");
        }
         catch (Exception e) {
            throw new InvalidConversionException("Cannot convert "
                    + datatype() + " to Int32");
        }
    }

    protected long T(int index) {
        try {
            if (isEnumerationType()) { return ((SchemaConstant) mk
                    .get(index)).getValueAsInt64(); }
            return ((Long) mk.get(index)).longValue();
        } catch (NullPointerException e) {
            throw new InvalidConversionException("Null element");
        }
         catch (Exception e) {
            throw new InvalidConversionException("Cannot convert "
                    + datatype() + " to Int64");
        }
    }

    protected float U(int index) {
        try {
            if (isEnumerationType()) { return ((SchemaConstant) mk
                    .get(index)).getValueAsFloat32(); }
            return ((Float) mk.get(index)).floatValue();
        } catch (NullPointerException e) {
            throw new InvalidConversionException("Null element");
        }
         catch (Exception e) {
            throw new InvalidConversionException("Cannot convert "
                    + datatype() + " to Float32");
        }
    }

    protected double V(int index) {
        try {
            if (isEnumerationType()) { return ((SchemaConstant) mk
                    .get(index)).getValueAsFloat64(); }
            return ((Double) mk.get(index)).doubleValue();
        } catch (NullPointerException e) {
            throw new InvalidConversionException("Null element");
        }
         catch (Exception e) {
            throw new InvalidConversionException("Cannot convert "
                    + datatype() + " to Float64");
        }
    }

    protected String W(int index) {
        try {
            if (isEnumerationType()) { return ((SchemaConstant) mk
                    .get(index)).getValueAsString(); }
            // Any non-null stored value converts here through toString.
            return mk.get(index).toString();
        } catch (NullPointerException e) {
            throw new InvalidConversionException("Null element");
        }
         catch (Exception e) {
            throw new InvalidConversionException("Cannot convert "
                    + datatype() + " to String");
        }
    }

    protected byte[] X(int index) {
        try {
             return (byte[])mk.get(index);
        }
        catch (NullPointerException e) {
            throw new InvalidConversionException("Null element");
        } catch (Exception e) {
            throw new InvalidConversionException("Cannot convert "
                    + datatype() + " to ByteArray");
        }
    }

    protected Datetime Y(int index) {
        try {
            return (Datetime) mk.get(index);
        } catch (NullPointerException e) {
            throw new InvalidConversionException("Null element");
        } catch (Exception e) {
            throw new InvalidConversionException("Cannot convert "
                    + datatype() + " to Datetime");
        }
    }

    /**
     * Delegates to Y, so it has the same conversion rules.
     */
    protected Datetime Z(int index) {
        return Y(index);
    }

    protected Datetime aa(int index) {
        return Y(index);
    }

    /**
     * Only a wrong type is translated. A null entry returns null, and index errors propagate
     * unchanged.
     */
    protected SchemaConstant ab(int index) {
        try {
            return (SchemaConstant) mk.get(index);
        } catch (ClassCastException e) {
            throw new InvalidConversionException("Cannot convert "
                    + datatype() + " to Constant");
        }
    }

    protected Object ac(int index) {
        return mk.get(index);
    }

    /**
     * This is an unchecked cast, so a scalar entry throws ClassCastException.
     */
    protected cU ad(int index) {
        return (cU) mk.get(index);
    }

    protected void a(boolean v, int index) {
        c(new Boolean(v), index);
    }

    protected void a(char v, int index) {
        c(new Character(v), index);
    }

    protected void c(int v, int index) {
        c(new Integer(v), index);
    }

    protected void b(long v, int index) {
        c(new Long(v), index);
    }

    protected void a(float v, int index) {
        c(new Float(v), index);
    }

    protected void a(double v, int index) {
        c(new Double(v), index);
    }

    protected void d(String v, int index) {
        c(v, index);
    }

    protected void a(byte[] v, int index) {
        c(v, index);
    }

    protected void a(Datetime v, int index) {
        c(v, index);
    }

    protected void a(SchemaConstant v, int index) {
        c(v, index);
    }

    /**
     * Index -1 appends at the end. Any other index must name an existing slot, so only an append
     * can make the array grow. A negative index other than -1 passes the check and makes mk.set
     * throw IndexOutOfBoundsException.
     */
    private void c(Object v, int index) {
        if (index == -1) // -1 means append at end
        {
            mk.add(v);
            return;
        }
        if (index >= numValues()) {
            throw new IndexOutOfBoundsException("Invalid index: " + index
                    + " numValues = " + numValues());
        }

        mk.set(index, v);
    }

    /**
     * Dispatches on the datatype, but an enumeration uses the datatype of its constant list's
     * values rather than its own. A nonzero result from the sizer stops the loop and is returned.
     * Failures become return codes: -2 for an unsupported type, -3 for a conversion error, -4 for
     * ArrayIndexOutOfBoundsException and -5 for a cast error.
     */
    private int a(bI sizer, int start, int end) {
        int rc = 0;
        try {
            int dt = isEnumerationType() ? 
                    dO().aF().datatype().intValue() : 
                    datatype().intValue();

            switch (dt) {
            case 0:
                rc = b(sizer, start, end);
                break;
            case 256:
                rc = c(sizer, start, end);
                break;
            case 1:
                rc = d(sizer, start, end);
                break;
            case 2:
                rc = e(sizer, start, end);
                break;
            case 3:
                rc = e(sizer, start, end);
                break;
            case 10:
                rc = e(sizer, start, end);
                break;
            case 7:
                rc = h(sizer, start, end);
                break;
            case 8:
                rc = i(sizer, start, end);
                break;
            case 5:
                rc = f(sizer, start, end);
                break;
            case 6:
                rc = g(sizer, start, end);
                break;
            case 9:
                rc = j(sizer, start, end);
                break;
            case 259:
                rc = l(sizer, start, end);
                break;
            case 258:
                rc = k(sizer, start, end);
                break;
            default: {
                    bX.warning("Unsupported datatype: " + datatype());
                    rc = -2;
                }
            }
        }
        catch (InvalidConversionException ex) {
            bX.log(Level.FINE, "Error accessing array element", ex);
            rc = -3;
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            bX.log(Level.FINE, "Error accessing array element", ex);
            rc = -4;
        }
        catch (ClassCastException ex) {
            bX.log(Level.FINE, "Error accessing array element", ex);
            rc = -5;
        }
        return rc;
    }

    private int b(bI sizer, int start, int end) {
        int rc = 0;
        
        for (int i = start; i < end; ++i) {
            rc = sizer.f(((Boolean)mk.get(i)));
            if (rc != 0)
                break;
        }        
        return rc;
    }

    private int c(bI sizer, int start, int end) {
        int rc = 0;
        
        for (int i = start; i < end; ++i) {
            rc = sizer.f(((byte []) mk.get(i)));
            if (rc != 0)
                break;
        }        
        return rc;
    }

    private int d(bI sizer, int start, int end) {
        int rc = 0;
        
        if (isEnumerationType()) {
            for (int i = start; i < end; ++i) {
                rc = sizer.f(new Integer(((SchemaConstant)mk.get(i))
                                .getValueAsChar()));
                if (rc != 0)
                    break;
            }        
            return rc;
        }
        
        for (int i = start; i < end; ++i) {
            rc = sizer.f(((Boolean)mk.get(i)));
            if (rc != 0)
                break;
        }        
        return rc;
    }

    private int e(bI sizer, int start, int end) {
        int rc = 0;
        
        if (isEnumerationType()) {
            for (int i = start; i < end; ++i) {
                rc = sizer.f(
                        ((SchemaConstant)mk.get(i)).getValueAsDatetime());
                if (rc != 0)
                    break;
            }
            return rc;
        }
        
        for (int i = start; i < end; ++i) {
            rc = sizer.f(((Datetime)mk.get(i)));
            if (rc != 0)
                break;
        }        
        return rc;
    }

    private int f(bI sizer, int start, int end) {
        int rc = 0;
        
        if (isEnumerationType()) {
            for (int i = start; i < end; ++i) {
                rc = sizer.f(new Float(((SchemaConstant)mk.get(i))
                                .getValueAsFloat32()));
                if (rc != 0)
                    break;
            }
            return rc;
        }
        
        for (int i = start; i < end; ++i) {
            rc = sizer.f(((Float)mk.get(i)));
            if (rc != 0)
                break;
        }        
        return rc;
    }

    private int g(bI sizer, int start, int end) {
        int rc = 0;
        
        if (isEnumerationType()) {
            for (int i = start; i < end; ++i) {
                rc = sizer.f(new Double(((SchemaConstant)mk.get(i))
                                .getValueAsFloat64()));
                if (rc != 0)
                    break;
            }
            return rc;
        }
        
        for (int i = start; i < end; ++i) {
            rc = sizer.f(((Double)mk.get(i)));
            if (rc != 0)
                break;
        }        
        return rc;
    }

    private int h(bI sizer, int start, int end) {
        int rc = 0;
        
        if (isEnumerationType()) {
            for (int i = start; i < end; ++i) {
                rc = sizer.f(new Integer(((SchemaConstant)mk.get(i))
                                .getValueAsInt32()));
                if (rc != 0)
                    break;
            }
            return rc;
        }
        
        for (int i = start; i < end; ++i) {
            rc = sizer.f(((Integer)mk.get(i)));
            if (rc != 0)
                break;
        }        
        return rc;
    }

    private int i(bI sizer, int start, int end) {
        int rc = 0;
        
        if (isEnumerationType()) {
            for (int i = start; i < end; ++i) {
                rc = sizer.f(new Long(((SchemaConstant)mk.get(i))
                                .getValueAsInt64()));
                if (rc != 0)
                    break;
            }
            return rc;
        }
        
        for (int i = start; i < end; ++i) {
            rc = sizer.f(((Long)mk.get(i)));
            if (rc != 0)
                break;
        }        
        return rc;
    }

    /**
     * For an enumeration, each value is sized as the index returned by b for its constant, not as
     * a string. If a constant has no index, the method returns -11 at once, and values already
     * passed to the sizer stay passed.
     */
    private int j(bI sizer, int start, int end) {
        int rc = 0;
        
        if (isEnumerationType()) {
            for (int i = start; i < end; ++i) {
                int index = dO().aF().b(
                                ((SchemaConstant)mk.get(i)));
                if (index < 0) {
                    bX.fine("Unknown constant: "+ ((SchemaConstant)mk.get(i)));
                    return -11;
                }
                rc = sizer.f(new Integer(index));
                if (rc != 0)
                    break;
            }
            return rc;
        }
        
        for (int i = start; i < end; ++i) {
            rc = sizer.f(((String)mk.get(i)));
            if (rc != 0)
                break;
        }        
        return rc;
    }

    private int k(bI sizer, int start, int end) {
        int rc = 0;
        
        for (int i = start; i < end; ++i) {
            rc = sizer.f(((U)mk.get(i)));
            if (rc != 0)
                break;
        }        
        return rc;
    }

    private int l(bI sizer, int start, int end) {
        int rc = 0;
        
        for (int i = start; i < end; ++i) {
            rc = sizer.f(((dL)mk.get(i)));
            if (rc != 0)
                break;
        }        
        return rc;
    }

    /**
     * Reads one value from the transformer and appends it. Each case passes a typed argument that
     * fixes the type of the result. The default case returns -1 without appending.
     */
    private int b(aH transformer) {

        Schema.Datatype dt = isEnumerationType() ? dO()
                .aF().datatype() : datatype();
        Object value = null;
        int ordinal = -1;
        boolean isConstant = true;
        AttributeDefinition definition = qF.fieldData(); 
        
        switch (dt.intValue()) {
        case 0:
            value = (Boolean) transformer.b((Byte)definition.getDefaultValue());
            break;
        case 1:
            value = (Character) transformer.b((Character)definition.getDefaultValue());
            break;
        case 256:
            value = (byte []) transformer.b((byte [])definition.getDefaultValue());
            break;
        case 2:
        case 3:
        case 10:
            value = transformer.b(new Datetime());
            break;
        case 5:
            value = (Float) transformer.b((Float)definition.getDefaultValue());
            break;
        case 6:
            value = (Double) transformer.b((Double)definition.getDefaultValue());
            break;
        case 7:
            value = (Integer) transformer.b((Integer)definition.getDefaultValue());
            break;
        case 8:
            value = (Long) transformer.b((Long)definition.getDefaultValue());
            break;
        case 9:
            isConstant = false;
            if (isEnumerationType()) {
                ordinal = ((Integer) transformer.b(cb.ml)).intValue();
            } else {
                value = (String) transformer.b("");
            }
            break;
        default:
            return -1;
        }

        // A string enumeration is read as an ordinal and resolved with constantAt. Every other
        // enumeration passes the read value to h. Either way the stored entry is the constant, not
        // the raw value.
        if (isEnumerationType()) {
            SchemaConstant enumValue = isConstant ? 
                    dO().aF().h(value) : 
                        (SchemaConstant) dO().aF().constantAt(ordinal);
            mk.add(enumValue);
        }
        else {
            mk.add(value);
        }
        
        return 0;
    }
}
