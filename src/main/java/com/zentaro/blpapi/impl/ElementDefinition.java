/*
 * Describes one schema element and keeps the derived values effectiveMaxValues and nullable in
 * step with its minimum and maximum counts, through both the constructors and the setters. The
 * static factories turn an Occurrence into those counts and pass them to the five-argument
 * constructor. fieldData builds the AttributeDefinition lazily from the type definition, the id
 * and the flagged bit. For array elements that definition also carries a resolved datatype and a
 * prototype default value. print, which toString uses, renders the element as an indented text
 * block and hands the nested type definition to the type's own print with a shared set.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.ConstraintsList;
import com.zentaro.blpapi.Datetime;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.Schema;
import com.zentaro.blpapi.SchemaElementDefinition;
import com.zentaro.blpapi.SchemaTypeDefinition;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Schema element: name, type, occurrence bounds, alternate names and properties. It also builds
 * the AttributeDefinition handed to encoders.
 */
public final class ElementDefinition extends SchemaElementDefinition 
implements Cloneable {
  
    /**
     * Opaque value stored by setUserData and returned by userData(); no other method of this class
     * reads it.
     */
    private Object                userData = null;
    private Name                  name;
    private Name[]                alternateNames;
    /**
     * Kept boxed: getIdObject returns this same Integer instance, and fieldData passes it to the
     * AttributeDefinition it builds.
     */
    private Integer               id = new Integer(0);
    private String                description;
    private Schema.Status         status = Schema.Status.ACTIVE;
    /**
     * Package-private, so other code in this package can set it directly. computeFlags,
     * resolveDatatype, getSchemaKind, isEnumerationType and print all dereference it without a
     * null check, so an instance made by the no-argument constructor needs setTypeDef before any
     * of them runs.
     */
    SchemaTypeImpl                typeDef;

    /**
     * A maxValues of -1 means unbounded. The initial values of 1 and 1 are what the no-argument
     * constructor keeps.
     */
    private int                   minValues = 1;
    private int                   maxValues = 1;
    private ConstraintsListImpl   constraintList;
    private Name                  aliasName;
    private boolean               defaultFlag = false;
    private boolean               sparse;

    /**
     * Built once by fieldData() and never rebuilt. Setter calls made after the first
     * build do not reach it.
     */
    private AttributeDefinition            cachedDefinition;
    /**
     * True only when the element is optional and single-valued, that is minValues 0 and maxValues
     * 1.
     */
    private boolean               nullable = false;
    /**
     * Equals maxValues, except that -1 becomes Integer.MAX_VALUE, so size checks such as isArray
     * can compare it directly without treating unbounded as a special case.
     */
    private int                   effectiveMaxValues = 1;
    /**
     * Its only effect in this class is the extra bit that computeFlags returns.
     */
    private boolean               flagged = false;
    private int[]                 enumValues;
    
    /**
     * Free-form name/value strings. setProperty also copies the "sparse" entry into the sparse
     * field, and clones share this map because it is final and clone is shallow.
     */
    private final HashMap<Name, String> properties = 
            new HashMap<Name, String>();
    
    private static final Name SPARSE = Name.getName("sparse");
    
    public enum Occurrence {
        Required,            // min 1, max one
        Optional,            // min 0, max one
        RequiredArray,       // min 1, max unbounded
        OptionalArray        // min 0, max unbounded
    };

    // constructors
    public ElementDefinition() {
    }
    /**
     * Takes the element name from the type itself and uses id 0, giving a required single value.
     */
    public ElementDefinition(SchemaTypeImpl type) {
        this(type.name(), 0, type);
    }
    public ElementDefinition(Name nm, int id, SchemaTypeImpl type) {
        this(nm, id, type, 1, 1);
    }
    public ElementDefinition(String nm, int id, SchemaTypeImpl type, 
                             int minValues, int maxValues) {
        this(Name.getName(nm), id, type, minValues, maxValues);
    }
    /**
     * Derives effectiveMaxValues and nullable from the two counts. For example, min 0 and max -1
     * gives effectiveMaxValues Integer.MAX_VALUE and nullable false, while min 0 and max 1 gives
     * nullable true.
     */
    public ElementDefinition(Name nm, int id, SchemaTypeImpl type,
                             int minValues, int maxValues) {
        this.name      = nm;
        this.id        = new Integer(id);
        this.typeDef   = type;
        this.minValues = minValues;
        this.maxValues = maxValues;
        this.sparse    = false;
        this.effectiveMaxValues = this.maxValues;
        if (this.maxValues == -1) {
            this.effectiveMaxValues = Integer.MAX_VALUE;
        }
        if (this.maxValues == 1 && this.minValues == 0) {
            this.nullable = true;
        } else {
            this.nullable = false;
        }
    }

    /**
     * The overloads without an Occurrence default to Required. Each typed factory only chooses the
     * SchemaTypeImpl constant and then delegates to complexElement.
     */
    public static ElementDefinition stringElement(String nm, int id) {
        return stringElement(nm,id,Occurrence.Required);
    }

    public static ElementDefinition stringElement(String nm, int id, 
                                                 Occurrence occurrence) {
        return complexElement(nm,id,SchemaTypeImpl.STRING_TYPE,occurrence);
    }

    public static ElementDefinition int32Element(String nm, int id) {
        return int32Element(nm,id,Occurrence.Required);
    }

    public static ElementDefinition int32Element(String nm, int id, 
                                                Occurrence occurrence) {
        return complexElement(nm,id,SchemaTypeImpl.INT32_TYPE,occurrence);
    }

    public static ElementDefinition int64Element(String nm, int id, 
                                                Occurrence occurrence) {
        return complexElement(nm,id,SchemaTypeImpl.INT64_TYPE,occurrence);
    }

    public static ElementDefinition booleanElement(String nm, int id) {
        return booleanElement(nm,id,Occurrence.Required);
    }

    public static ElementDefinition booleanElement(String nm, int id, 
                                               Occurrence occurrence) {
        return complexElement(nm,id,SchemaTypeImpl.BOOL_TYPE,occurrence);
    }

    public static ElementDefinition charElement(String nm, int id, 
                                               Occurrence occurrence) {
        return complexElement(nm,id,SchemaTypeImpl.CHAR_TYPE,occurrence);
    }

    public static ElementDefinition dateElement(String nm, int id, 
                                               Occurrence occurrence) {
        return complexElement(nm,id,SchemaTypeImpl.DATE_TYPE,occurrence);
    }

    public static ElementDefinition datetimeElement(String nm, int id, 
                                                   Occurrence occurrence) {
        return complexElement(nm,id,SchemaTypeImpl.DATETIME_TYPE,occurrence);
    }

    public static ElementDefinition float32Element(String nm, int id, 
                                                   Occurrence occurrence) {
        return complexElement(nm,id,SchemaTypeImpl.FLOAT32_TYPE,occurrence);
    }

    public static ElementDefinition float64Element(String nm, int id, 
                                                   Occurrence occurrence) {
        return complexElement(nm,id,SchemaTypeImpl.FLOAT64_TYPE,occurrence);
    }

    public static ElementDefinition timeElement(String nm, int id, 
                                                   Occurrence occurrence) {
        return complexElement(nm,id,SchemaTypeImpl.TIME_TYPE,occurrence);
    }

    public static ElementDefinition complexElement(String nm, int id, 
                                                 SchemaTypeImpl type) {
        return complexElement(nm,id,type,Occurrence.Required);
    }

    /**
     * Maps an Occurrence to counts: Required gives 1/1, Optional gives 0/1, RequiredArray gives
     * 1/-1 and OptionalArray gives 0/-1. A -1 maximum later makes isArray true, and only Optional
     * ends up nullable.
     */
    public static ElementDefinition complexElement(String  nm, 
                                                int     id, 
                                                SchemaTypeImpl type, 
                                                Occurrence occurrence) {
        int minValues = 1;
        int maxValues = 1;
        if (occurrence == Occurrence.Optional || occurrence == Occurrence.OptionalArray) {
            minValues = 0;
        }
        if (occurrence == Occurrence.OptionalArray || occurrence == Occurrence.RequiredArray) {
            maxValues = -1;
        }
        ElementDefinition element = 
                new ElementDefinition(nm, id, type, minValues, maxValues);
        return element;
    }

    // SchemaElementDefinition

    public void setUserData(Object o) {
        userData = o;
    }

    public Name name() {
        return name;
    }

    public int numAlternateNames() {
        return (alternateNames == null) ? 0 : alternateNames.length;
    }
    
    /**
     * When no alternate names are set this throws IndexOutOfBoundsException for every index.
     * Otherwise a bad index fails on the array access itself.
     */
    public Name getAlternateName(int index) { 
        if (alternateNames == null) { 
            throw new IndexOutOfBoundsException("Out of bound");
        } else {
            return alternateNames[index];
        }
    }

    public String description() {
        return description;
    }

    public Schema.Status status() {
        return status;
    }

    public SchemaTypeDefinition typeDefinition() {
        return typeDef;
    }

    public SchemaTypeImpl getTypeDef() {
        return typeDef;
    }

    public int minValues() {
        return minValues;
    }

    public int maxValues() {
        return maxValues;
    }

    public int getEffectiveMaxValues() {
        return effectiveMaxValues;
    }

    public ConstraintsList constraints() {
        return constraintList;
    }

    public Object userData() {
        return userData;
    }

    // ElementDefinition

    public void setName(Name nm) {
        name = nm;
    }
    public void setDescription(String desc) {
        description = desc;
    }
    /**
     * Recomputes both derived fields. setMaxValues(-1) gives effectiveMaxValues Integer.MAX_VALUE,
     * and setMaxValues(1) on an element with minValues 0 makes it nullable.
     */
    public void setMaxValues(int val) {
        maxValues = val;
        effectiveMaxValues = maxValues;
        if (maxValues == -1) {
            effectiveMaxValues = Integer.MAX_VALUE;
        }
        this.nullable = (maxValues == 1 && minValues == 0);
    }
    /**
     * Only nullable depends on the minimum, so effectiveMaxValues is left unchanged here.
     */
    public void setMinValues(int val) {
        minValues = val;
        this.nullable = (maxValues == 1 && minValues == 0);
    }
    public void setStatus(Schema.Status sts) {
        status = sts;
    }
    public void setTypeDef(SchemaTypeImpl type) {
        typeDef = type;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public int getId() {
        return id.intValue();
    }

    public Integer getIdObject() {
        return id;
    }

    public void setID(int id) {
        this.id = new Integer(id);
    }

    /**
     * True for an unbounded element (effective Integer.MAX_VALUE) or any maximum of 2 or more. It
     * is false for a maximum of 1 or 0.
     */
    boolean isArray() {
        return  getEffectiveMaxValues() > 1;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isSparse() {
        return sparse;
    }

    /**
     * Shallow copy through Object.clone. The copy shares alternateNames, enumValues, the
     * properties map and any already-built cachedDefinition with the original. The class
     * implements Cloneable, so the null fallback is reached only if that exception is thrown
     * anyway.
     */
    public Object clone() {
        Object cloned = null;
        try {
            cloned = super.clone();
        } catch (java.lang.CloneNotSupportedException e) {
            cloned = null;
        }
        return cloned;
    }

    public Name getAliasName() {
        return aliasName;
    }

    public void setAliasName(String name) {
        this.aliasName = Name.getName(name);
    }

    public ConstantListImpl getEnumerationType() {
        return typeDef.constantList();
    }

    public boolean isEnumerationType() {
        return typeDef.isEnumerationType();
    }

    public int[] getEnumValues() {
        return enumValues;
    }

    public void setEnumValues(int[] enumValues) {
        this.enumValues = enumValues;
    }

    public Name[] getAlternateNames() {
        return alternateNames;
    }

    public void setAlternateNames(Name[] alternateNames) {
        this.alternateNames = alternateNames;
    }

    /**
     * Builds the definition on the first call and returns that same instance on every later call.
     */
    AttributeDefinition fieldData() {
        if (cachedDefinition == null) {
            
            // Only array elements get a datatype and a prototype default value. Single-valued
            // elements pass null for both.
            if (isArray()) {
                Schema.Datatype datatype = resolveDatatype();
                cachedDefinition = new AttributeDefinition(id, computeFlags(), 
                        name().toString(), defaultFlag, 
                        defaultValueFor(datatype), 
                        datatype, getSchemaKind());
            } else {
                cachedDefinition = new AttributeDefinition(id, computeFlags(), 
                        name.toString(), defaultFlag, null, null, 
                                                   getSchemaKind());
            }
            // Copies the type's enumeration status at build time, so a later setTypeDef does not
            // change this result.
            cachedDefinition.setEnumerationType(isEnumerationType());
            
        }
        return cachedDefinition;
    }
    
    /**
     * The returned value depends only on flagged: 0, or 0x80000 when flagged is true. The datatype
     * switch above it does not change the result.
     */
    private int computeFlags() {
        Schema.Datatype datatype = typeDef.datatype();
        
        int flags = 0;
        int category = 0;
        switch (datatype.intValue()) {
            case 1:
            case 9:
                category = 4;
            case 0:
            case 5:
            case 6:
            case 7:
            case 8:
                category = 1;
            case 256:
                category = 2;
                break;
        }
        
        // the category is not part of the returned flags
        if (flagged) {
            flags |= 0x80000;
        }
        
        return flags;
    }

    /**
     * For datatype code 257, when the type has a constant list, the list's own datatype replaces
     * the type's datatype. Otherwise the type's datatype is returned unchanged.
     */
    private Schema.Datatype resolveDatatype() {
        Schema.Datatype datatype = typeDef.datatype();
        if (datatype.intValue() == 257) {
            ConstantListImpl clist = typeDef.constantList();
            if (null != clist) {
                datatype = clist.datatype();
            }                       
        }
        return datatype;
    }
    
    /**
     * Returns a new prototype object matching the datatype code, so callers never share a mutable
     * default such as a Datetime or byte array. The two choice variants are built around this
     * definition, and any code without a case gives null.
     */
    private Object defaultValueFor(Schema.Datatype datatype) {
        switch (datatype.intValue()) {
            case 0:
                return Boolean.TRUE;
            case 256:
                return new byte[0];
            case 1:
                return 'a';
            case 258:
                return new ChoiceElement(this, false);
            case 259:
                return new ChoiceElement2(this, false);
            case 2:
                return new Datetime();
            case 3:
                return new Datetime();
            case 5:
                return new Float(0f);
            case 6:
                return new Double(0d);
            case 7:
                return new Integer(0x0);
            case 8:
                return new Long(0L);
            case 9: 
                return new String();
            case 10:
                return new Datetime();
            default: return null;
        }
    }
        
    /**
     * Maps only the DATE, DATETIME and TIME datatypes to a Timestamp kind. Every other datatype
     * yields null.
     */
    private Timestamp getSchemaKind() {
        switch (typeDef.datatype().intValue()) {
            case Schema.Datatype.Constants.DATE:
                return Timestamp.DATE;
            case Schema.Datatype.Constants.DATETIME:
                return Timestamp.DATE_TIME;
            case Schema.Datatype.Constants.TIME:
                return Timestamp.TIME;
            default: return null;
        }
    }

    /**
     * Boolean.parseBoolean makes sparse true only for "true", ignoring case. Any other value,
     * including null, sets it to false. The pair is stored in the map either way.
     */
    public void setProperty(Name name, String value) {
        if (name.equals(SPARSE)) {
            this.sparse = Boolean.parseBoolean(value);
        }
        properties.put(name, value);
    }
    
    public String getProperty(Name name) {
        return properties.get(name);        
    }
    
    /**
     * Each call starts with an empty set and an indent width of 4, so the whole type tree is
     * printed for this one element.
     */
    public String toString() {
        try {
            final StringWriter writer = new StringWriter(); 
            final HashSet<Name> definedSmts = new HashSet<Name>();
            print(new IndentingWriter(writer, 4), definedSmts);            
            return writer.toString();
        } catch (IOException e) {
            return ""; // can not occur on StringWriter
        }
    }
    
    /**
     * definedSmts is passed through to typeDef.print, so nested elements printed in one traversal
     * all use the same set.
     */
    void print(IndentingWriter writer, HashSet<Name> definedSmts) 
            throws IOException {
        writer.indent();
        writer.write("DEFINITION ");
        writer.write(name.toString());
        writer.write(" {");

        // ACTIVE is the default and is left out. Any other status is appended in parentheses after
        // the opening brace.
        if (status != Schema.Status.ACTIVE)
            writer.write("(" + status.toString() + ")");
        writer.increaseIndent();
        if (alternateNames != null) {
            writer.indent();
            writer.write("Alternate names = {");
            for (int i = 0; i < alternateNames.length; ++i) {
                if (i != 0) {
                    writer.write(", ");
                }
                writer.write(alternateNames[i].toString());
            }
            writer.write("}");
            writer.newLine();
        }
        if (null != description && description.length() > 0) {
            writer.indent();
            writer.write("Description:" + description);
            writer.newLine();
        }
        writer.indent();
        writer.write("Min Value = " + minValues);
        writer.newLine();
        writer.indent();
        writer.write("Max Value = ");
        // -1 is printed as "unbounded" rather than as the raw number.
        if (maxValues != -1) {
            writer.write(Integer.toString(maxValues));
        } else {
            writer.write("unbounded");
        }
        writer.newLine();
        if (null != constraintList) {
            constraintList.writeTo(writer);
        }
        typeDef.print(writer, definedSmts);
        
        if (!properties.isEmpty()) {
            writer.indent();
            writer.write("properties[] = {");
            writer.increaseIndent();
            // Entries come out in HashMap iteration order, which does not follow the order of the
            // setProperty calls.
            for (Name key : properties.keySet()) {
                writer.indent();
                writer.write("property = {");
                writer.increaseIndent();
                writer.indent();
                writer.write(key + " = " + properties.get(key));
                writer.newLine();
                writer.decreaseIndent();
                writer.indent();
                writer.write("}");
                writer.newLine();
            }
            writer.decreaseIndent();
            writer.indent();
            writer.write("} // End properties[]");
            writer.newLine();
        }
        
        writer.decreaseIndent();
        writer.indent();
        writer.write("} // End Definition: " + name.toString());
        
        writer.newLine();
    }
};
